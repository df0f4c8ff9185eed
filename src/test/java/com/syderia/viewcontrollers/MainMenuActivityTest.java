/*
 * Covers the main menu reached after login: its rows, logout, the low-balance top-up prompt, and
 * the extended panel for paid and permit sessions with stop, extend and clear. It also covers the
 * expiry notifications, settings, help and terms. Sessions come from walking the real pay and
 * permit screens against the seeded service (checkBay and pay), or from restart. restart writes
 * saved credentials and an encoded permit into ApplicationSettings, so the next login restores
 * them. Timed behaviour is driven by idling the main Looper, and real-clock expiry by polling with
 * waitFor.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.syderia.AppTestCase;
import com.syderia.Config;
import com.syderia.R;
import com.syderia.SyderiaActivity;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.Permit;
import com.syderia.model.SyderiaTimeZone;
import com.syderia.model.SyderiaTimeZoneCharge;
import com.syderia.model.User;
import com.syderia.model.Vehicle;
import com.syderia.model.web.CheckBayJsonResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuActivityTest extends AppTestCase {

    @Test
    public void theMenuListsItsRowsAfterTheAccountDetailsAndLogOutResetsThePassword() {
        // The login screen is built here so that logout's result can be returned to it.
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        MainMenuActivity menu = logIn(login, "alice@example.com", "parking1");

        assertEquals(20.00, User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency(), 0.001);
        assertEquals(Arrays.asList("Pay", "Check Availability", "Find My Car", "Permit Park", "My Offers", "My Account", "Settings", "Help"),
                rows(menu.findViewById(R.id.listView1)));
        assertEquals(View.GONE, menu.findViewById(R.id.extendedDetailsRelativeLayout).getVisibility());
        // This account's balance raises no top-up prompt, unlike the low-balance account's.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> texts(shown.getWindow().getDecorView()).contains("Top Up?")));

        click(menu.getWindow().getDecorView(), "Log out");
        assertTrue(dialogText().contains("Are you sure you want to log out?"));
        clickDialogButton("Yes");
        assertTrue(menu.isFinishing());
        // Delivering the menu's result back to the login screen is what resets its password field.
        returnResult(menu, login);
        assertEquals(Config.getDefaultLoginPassword(), ((EditText) login.findViewById(R.id.PasswordEditText)).getText().toString());
        assertNull(ApplicationSettings.getApplicationSettings().getLastSuccessfulPassword());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void detailsThatComeBackAfterTheUserCancelledTheirWaitAndLoggedOutAreLeftUnread() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        typeAndTapLogIn(login, "alice@example.com", "parking1");
        waitForOperation("Authorize", 1);
        // The menu's details request is held back until the user has logged out.
        CountDownLatch held = holdServerCalls();
        MainMenuActivity menu = next(login, MainMenuActivity.class);
        // Cancelling the wait dialog lets the user log out before the details arrive.
        dialog().cancel();
        click(menu.getWindow().getDecorView(), "Log out");
        clickDialogButton("Yes");

        held.countDown();
        // Waits until the held reply has been processed; the user must still be logged out.
        waitFor("the details reply", () -> service.operations().contains("GetPublicUserAccountDetails"));
        assertTrue(menu.isFinishing());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void aLowBalanceOffersATopUpWhoseYesOpensMyAccount() {
        MainMenuActivity menu = logIn("bob@example.com", "parking2");

        // The low-balance account gets the prompt straight after login.
        assertTrue(dialogText(), dialogText().contains("Top Up?\nYour account balance is running low. Would you like to top up?"));
        clickDialogButton("Yes");
        next(menu, MyAccountActivity.class);
    }

    @Test
    public void stoppingAPayPerMinuteSessionClosesItAndUpdatesTheBalance() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        pay(menu, true);
        String panel = texts(menu.findViewById(R.id.extendedDetailsRelativeLayout));
        // The panel shows a time of the form 01:MM:SS or 02:MM:SS, a clock time with am or pm,
        // then space 12 and the vehicle, with Stop as the action.
        assertTrue(panel, panel.matches("(?s)0[12]:\\d\\d:\\d\\d\n\\d{1,2}:\\d\\d[ap]m\nSpace & Vehicle\n12 - ABC123\nStop my parking session\n"));
        // While a session runs, the first row is relabelled.
        assertEquals("Start New Session", rows(menu.findViewById(R.id.listView1)).get(0));

        menu.findViewById(R.id.stopSessionButton).performClick();
        assertTrue(dialogText().contains("Are you sure you want to stop you parking session on space 12?"));
        clickDialogButton("Yes");
        waitForOperation("ClosePaymentOnBay", 1);
        assertTrue(dialogText(), dialogText().contains("Success\nYour session on space 12 has been successfully stopped."));
        clickDialogButton("Ok");

        // The fee and the one minute used, at NZ$2.50 an hour.
        assertEquals(19.46, User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency(), 0.001);
        assertEquals(View.GONE, menu.findViewById(R.id.extendedDetailsRelativeLayout).getVisibility());
        assertEquals("Pay", rows(menu.findViewById(R.id.listView1)).get(0));
    }

    @Test
    public void extendingAFixedAmountSessionOpensSelectCostToTopItUp() {
        MainMenuActivity menu = logIn("bob@example.com", "parking2");
        // Dismisses this account's top-up prompt first.
        clickDialogButton("No");
        pay(menu, false);
        assertTrue(texts(menu.findViewById(R.id.extendedDetailsRelativeLayout)).contains("12 - LOW456\nExtend my parking session"));

        // For a fixed-amount session the same button extends instead of stopping, opening the cost
        // screen.
        menu.findViewById(R.id.stopSessionButton).performClick();
        PaySelectCostActivity cost = next(menu, PaySelectCostActivity.class);
        // The temporary payment reuses the running session's id, so the top-up extends it.
        assertEquals(User.getCurrentUser().getLastSuccessfulPayment().getSessionId(), User.getCurrentUser().getCurrentTempPayment().getSessionId());
        cost.findViewById(R.id.autoButton).performClick();
        assertTrue(dialogText().contains("Sorry, you cannot top up using pay per minute."));
    }

    @Test
    public void clearingAPermitSessionClosesItOnTheService() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        // Permits go by zone, so the bay name is the zone TE ARO.
        PermitCheckDetailsActivity check = checkBay(menu, "Permit Park", PermitSelectPermitActivity.class, "TE ARO", PermitCheckDetailsActivity.class);
        waitForOperation("GetPermit", 1);
        PermitConfirmDetailsActivity confirm = next(check, PermitConfirmDetailsActivity.class);
        click(confirm.getWindow().getDecorView(), "Apply");
        waitForOperation("ApplyPermitToBay", 1);
        // Lets the menu refresh its panel for the new permit session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(menu.findViewById(R.id.extendedDetailsRelativeLayout)).contains("Zone & Vehicle\nTE ARO - ABC123\nPermit: \n3-RES100\nClear my parking session"));

        menu.findViewById(R.id.stopSessionButton).performClick();
        waitForOperation("ClosePermitSessionOnBay", 1);
        assertTrue(dialogText().contains("Success\nSuccessfully close the session."));
        assertEquals(View.GONE, menu.findViewById(R.id.extendedDetailsRelativeLayout).getVisibility());
        // Row 3 returns to Permit Park once the session is cleared.
        assertEquals("Permit Park", rows(menu.findViewById(R.id.listView1)).get(3));
    }

    @Test
    public void aPermitSessionThatTheServiceCannotCloseIsReportedAsStillOpen() {
        // The service holds no session for the permit that the app saved.
        MainMenuActivity menu = restart(System.currentTimeMillis() + 60 * 60000);
        menu.findViewById(R.id.stopSessionButton).performClick();
        waitForOperation("ClosePermitSessionOnBay", 1);
        assertTrue(dialogText(), dialogText().contains("Oops\nSorry, we could not close your permit session at this moment."));
    }

    @Test
    public void theExpiryAlertWarnsTheMinutesBeforeThatSettingsHolds() {
        // Expiry falls just under ten minutes ahead (9 min 55 s), beyond the default five-minute
        // warning, so no alert posts yet.
        MainMenuActivity menu = restart(System.currentTimeMillis() + 10 * 60000 - 5000);
        assertTrue(texts(menu.findViewById(R.id.extendedDetailsRelativeLayout)).contains("Space & Vehicle\n45 - ABC123"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(notification());

        SettingsActivity settings = openRow(menu, "Settings", SettingsActivity.class);
        ((Spinner) settings.findViewById(R.id.minutesSpinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification notification = notification();
        assertEquals("Syderia", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your parking is about to expire. Please move your car soon.", notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapped, it brings the user back to the screen under it.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationActivity notified = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        assertTrue(notified.isFinishing());
        assertNull(shadowOf(notified).getNextStartedActivity());
    }

    @Test
    public void theExpiryAlertTellsWhenTheParkingHasExpired() {
        // The app computes the time left from the real clock: the test waits out these seconds.
        restart(System.currentTimeMillis() + 5000);
        waitFor("the expiry alert", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return notification() != null && notification().extras.getString(Notification.EXTRA_TEXT).contains("expired");
        });
        assertEquals("Your parking has expired. Please move your vehicle.", notification().extras.getString(Notification.EXTRA_TEXT));

        // When the app is gone by the time the notification is tapped, it opens the login screen.
        User.setCurrentUser(null);
        NotificationActivity notified = Robolectric.buildActivity(NotificationActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
        assertEquals(SyderiaActivity.class.getName(), shadowOf(notified).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSavesTheMinutesBeforeTheExpiryWarning() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        SettingsActivity settings = openRow(menu, "Settings", SettingsActivity.class);
        Spinner minutes = settings.findViewById(R.id.minutesSpinner);
        // Five minutes is the default warning time.
        assertEquals(5, minutes.getSelectedItem());
        // Index 3 holds 15, as the second screen reads back.
        minutes.setSelection(3);
        // Idling lets the selection's save run before the screen is reopened.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(15, ((Spinner) openRow(menu, "Settings", SettingsActivity.class).findViewById(R.id.minutesSpinner)).getSelectedItem());
    }

    @Test
    public void helpAndTermsOfServiceShowTheirTexts() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        String help = texts(openRow(menu, "Help", QuickHelpActivity.class).getWindow().getDecorView());
        assertTrue(help, help.startsWith("help\nWhat's Pay?\n\nPay for your parking using your Syderia account."));
        // The help text includes the app details section, while the terms must not.
        assertTrue(help, help.contains("App Details\n\nApp Version: 2.3.6\n"));

        MyAccountActivity account = openRow(menu, "My Account", MyAccountActivity.class);
        click(account.getWindow().getDecorView(), "Terms");
        String terms = texts(next(account, TermsOfServiceActivity.class).getWindow().getDecorView());
        assertTrue(terms, terms.startsWith("terms of service\nThese Terms of Service set out important information"));
        assertFalse(terms.contains("App Details"));
    }

    /**
     * Starts the app as after a restart, with alice's credentials and a permit she applied to space 45
     * saved where the app keeps them; the login restores the permit.
     */
    private MainMenuActivity restart(long permitExpiresOn) {
        // A free zone and a space used only to build the saved permit.
        SyderiaTimeZone free = new SyderiaTimeZone("Thorndon P120 Free", null, false, 120, null, new SyderiaTimeZoneCharge("NZ$", 0, 3), 0, false, 0);
        CheckBayJsonResult space = new CheckBayJsonResult(new LatLng(-41.2770, 174.7740), free, false, null, false, "WLG-THORNDON-45", true, true);
        ApplicationSettings settings = ApplicationSettings.load(RuntimeEnvironment.getApplication());
        settings.setLastSuccessfulEmail("alice@example.com");
        settings.setLastSuccessfulPassword("parking1");
        // The permit is stored in its encoded form, which the login decodes to restore the session
        // on space 45.
        settings.setLastSuccessfulPermit(new Permit(3, "RES100", false, new Vehicle("ABC123"), "45", space, new Date(permitExpiresOn)).encodePermit());
        settings.save(RuntimeEnvironment.getApplication());
        // The login screen signs in with the saved credentials on its own, so next() can go
        // straight to the menu.
        MainMenuActivity menu = next(Robolectric.buildActivity(SyderiaActivity.class).setup().get(), MainMenuActivity.class);
        // The panel and the permit are shown only after the account details reply.
        waitForOperation("GetPublicUserAccountDetails", 1);
        return menu;
    }

    /** The expiry notification showing, or null. */
    private static Notification notification() {
        // The expiry alert is posted under id 1; null until it is posted.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Opens the menu row's screen, checks the space or zone named there, and taps Next on the map that shows it. */
    private <S extends Activity, M extends Activity> M checkBay(MainMenuActivity menu, String row, Class<S> select, String bay, Class<M> map) {
        S selectScreen = openRow(menu, row, select);
        ((EditText) selectScreen.findViewById(R.id.bayNameEditText)).setText(bay);
        click(selectScreen.getWindow().getDecorView(), "Next");
        // The map screen opens only after the CheckBay reply.
        waitForOperation("CheckBay", 1);
        M mapScreen = next(selectScreen, map);
        click(mapScreen.getWindow().getDecorView(), "Next");
        // Returns after tapping Next on the map, so the caller picks up the following screen with
        // next().
        return mapScreen;
    }

    /** Pays for space 12 through the pay screens, per minute or a fixed NZ$1.00 from the account. */
    private void pay(MainMenuActivity menu, boolean perMinute) {
        PaySelectCostActivity cost = next(checkBay(menu, "Pay", PaySelectDetailsActivity.class, "12", PayCheckDetailsActivity.class), PaySelectCostActivity.class);
        if (perMinute) {
            cost.findViewById(R.id.autoButton).performClick();
            waitFor("the pay per minute quote", () -> User.getCurrentUser().getCurrentTempPayment().getQuote() != null);
            click(cost.getWindow().getDecorView(), "Start");
        } else {
            // The dollars picker's increment button, enabled only once the quotes have loaded.
            View up = cost.findViewById(R.id.dollarsPicker).findViewById(R.id.incrementButton);
            cost.findViewById(R.id.manualButton).performClick();
            waitFor("the quotes", up::isEnabled);
            // A down then up makes one tap, adding one step to the amount.
            up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            waitFor("the NZ$1.00 quote", () -> User.getCurrentUser().getCurrentTempPayment().getQuote() != null);
            click(cost.getWindow().getDecorView(), "Next");
            PaySelectMethodActivity method = next(cost, PaySelectMethodActivity.class);
            // Chooses paying from the account balance.
            method.findViewById(R.id.syderiaAccountLinearLayout).performClick();
            click(method.getWindow().getDecorView(), "Start");
        }
        waitForOperation("PayForBay", 1);
        // The menu under the pay screens follows the session through the expiry alerts, every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
