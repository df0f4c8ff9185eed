/*
 * Robolectric tests of paying for parking, from the main menu's Pay row through the details, map,
 * cost, method and card-page screens, against the service the app reaches at 127.0.0.1. Screens
 * are opened by chained helpers (openDetails, checkBay, openCost, then openMethod or
 * openCardPage), each recording its activity in _flow. backTo later uses _flow to hand every
 * finished screen's result to the one before it, last to first, and resume the menu. Server calls
 * are awaited by operation name or held back with holdServerCalls latches to test cancelled and
 * late answers. Web pages are driven by calling the WebView client's callbacks directly, and
 * answeredByAPage puts a second HTTP server in the service's place.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elvaria.model.GetAdAccountUserProfileManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syderia.AppTestCase;
import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.R;
import com.syderia.SyderiaActivity;
import com.syderia.model.User;
import com.syderia.model.Vehicle;

import com.sun.net.httpserver.HttpServer;

import dataservice.Billing;
import dataservice.DataService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The pay flow, from the main menu's Pay row through the details, map, cost and payment screens. */
public class PayFlowTest extends AppTestCase {

    /**
     * The address every expected web page URL starts with; its host is the one answeredByAPage
     * switches the app back to afterwards.
     */
    private static final String WEB = "https://127.0.0.1:4443";

    /** The screens of the pay flow opened so far, first to last. */
    private final List<Activity> _flow = new ArrayList<>();

    /**
     * Pay-per-minute is refused for lack of credit. A fixed NZ$1.10 plus the zone fee then makes
     * 1.40, and paying it from the account takes the 3.20 balance the account screen test reads
     * down to 1.80. The menu afterwards shows the session, and the zone is offered as the only
     * recent one.
     */
    @Test
    public void aFixedAmountIsPaidFromTheAccountWhenPayPerMinuteNeedsMoreCredit() {
        MainMenuActivity menu = logIn("bob@example.com", "parking2");
        PaySelectCostActivity cost = openCost(checkBay(openDetails(menu), "KELBURN"));

        cost.findViewById(R.id.autoButton).performClick();
        // The expiry label reads N/A until a quote has arrived, so this waits for the answer to
        // the pay-per-minute tap.
        waitFor("the pay-per-minute quote", () -> !expiry(cost).equals("N/A"));
        answered("PayForBay", () -> click(decor(cost), "Start"));
        assertTrue(dialogText().contains("Sorry, you do not have enough credit on your account to purchase this parking rate."));
        // Answering No leaves the cost screen in front, where openMethod picks a fixed amount.
        clickDialogButton("No");

        // NZ$1.10 and the zone's NZ$0.30 fee add up to no exact double.
        PaySelectMethodActivity method = openMethod(cost, 1);
        assertEquals("NZ$1.40", text(method, R.id.totalAmountTextView));
        method.findViewById(R.id.syderiaAccountCheckBoxButton).performClick();
        answered("PayForBay", () -> click(decor(method), "Start"));
        assertEquals("Success\nYour payment has been accepted.\n\nExpires: " + expires() + ".\nOk\n", dialogText());
        assertEquals(1.80, User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency(), 0.001);

        clickDialogButton("Ok");
        backTo(menu);
        assertTrue(texts(decor(menu)), texts(decor(menu)).contains("Zone & Vehicle\nKELBURN - LOW456\n"));
        assertTrue(texts(decor(menu)).contains("Extend my parking session"));

        // The zone paid for is among the recent ones of the next payment.
        clickRow(menu.findViewById(R.id.listView1), rows(menu.findViewById(R.id.listView1)).indexOf("Start New Session"));
        // The Start New Session row is found by its text, and the dialog that follows is answered
        // Yes before the details screen opens again.
        clickDialogButton("Yes");
        PaySelectDetailsActivity again = next(menu, PaySelectDetailsActivity.class);
        click(decor(again), "Recent");
        assertEquals(Arrays.asList("KELBURN"), rows(dialog().findViewById(R.id.listView)));
    }

    /**
     * Billing declines until setAccepting(true), so the first card payment fails with a declined
     * dialog and the second goes through, shows the closed-offer page and ends on success. The
     * account balance stays at 20.00, the figure the account screen test reads before any payment.
     */
    @Test
    public void aStoredCardIsChargedThroughTheCcvAndTopUpWhenBillingAccepts() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        PaySelectMethodActivity method = openMethod(openCost(checkBay(openDetails(menu), "TE ARO")), 0);
        method.findViewById(R.id.creditCardCheckBoxButton).performClick();
        assertEquals("NZ$2.00", text(method, R.id.totalAmountTextView));
        assertEquals("Please note that a credit card service fee of NZ$0.50 will be added.", text(method, R.id.creditCardMessageTextView));

        payByCard(method);
        assertEquals("Oops\nSorry, your credit card transaction has been declined.\nOk\n", dialogText());
        clickDialogButton("Ok");

        Billing.setAccepting(true);
        payByCard(method);
        waitForOperation("PayForBay", 1);
        // A WebView loads no pages here, so the closed-offer page's start is fed to the method
        // screen's view by hand.
        WebView offer = method.findViewById(R.id.webView);
        pageStarts(offer, WEB + "/Offers/Closed");
        assertTrue(dialogText().startsWith("Success\nYour payment has been accepted.\n\nExpires: " + expires()));
        assertEquals(20.00, User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency(), 0.001);
    }

    /**
     * With server calls held, the first top-up's waiting dialog is cancelled and a second top-up
     * is started. Both are then released and both are declined, yet only one declined dialog
     * appears, so the cancelled request's answer is not shown.
     */
    @Test
    public void aTopUpCancelledWhileItRunsIsNotReportedWhenAnotherIsStarted() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        PaySelectMethodActivity method = openMethod(openCost(checkBay(openDetails(menu), "TE ARO")), 0);
        method.findViewById(R.id.creditCardCheckBoxButton).performClick();
        CountDownLatch held = holdServerCalls();
        // The user backs out of the first top-up's wait and starts again; only the second is answered on screen.
        startTopUp(method);
        dialog().cancel();
        // Runs the cancel's queued work before the second Start, as it would run before a real
        // user's next tap.
        shadowOf(Looper.getMainLooper()).idle();
        startTopUp(method);
        // Releases both held TopUpAccount requests; the wait below needs the second of them
        // answered.
        held.countDown();
        waitForOperation("TopUpAccount", 2);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> texts(shown.getWindow().getDecorView()).contains("declined")).count());
    }

    /**
     * With no account, the operator's card page takes the payment. A declined answer closes the
     * page; then, with Billing accepting, a form that is sent, abandoned while waiting and sent
     * again still ends in success. The menu afterwards shows the space with the plate typed on the
     * details screen.
     */
    @Test
    public void withoutAnAccountTheOperatorsCardPageTakesThePayment() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        click(decor(login), "Continue without an account");
        clickDialogButton("Not now");
        MainMenuActivity menu = next(login, MainMenuActivity.class);
        settle();
        // Without an account the details screen opens with the add-plate dialog already up,
        // answered here with TMP111.
        PaySelectDetailsActivity details = openDetails(menu);
        ((EditText) dialog().findViewById(R.id.editText)).setText("TMP111");
        clickDialogButton("Add");
        PaySelectCostActivity cost = openCost(checkBay(details, "12"));
        pickAmount(cost, 1, 0);

        PayOneOffPaymentActivity page = openCardPage(cost);
        WebView web = page.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL carries the encrypted quote, and the plate parameter directly followed by the
        // session id parameter.
        assertTrue(url, url.startsWith(WEB + "/Payments/PayForBay?encryptedQuote=") && url.contains("&licensePlate=TMP111&parkingSessionId="));
        // The load that finishes is the service's result page for this card request; while Billing
        // declines, that page reports the decline.
        pageFinishes(web, service.payForBayPage(url));
        assertTrue(dialogText().contains("Sorry, your credit card has been declined. Please try again."));
        clickDialogButton("Ok");
        assertTrue(page.isFinishing());
        // The declined page is taken out of _flow, so backTo hands results only along the screens
        // of the payment that succeeds.
        _flow.remove(page);

        // The user gives up waiting on the sent card form, then sends it again.
        Billing.setAccepting(true);
        web = openCardPage(cost).findViewById(R.id.webView);
        url = shadowOf(web).getLastLoadedUrl();
        // The first finish is the card form itself. The PayForBay start after it is the form being
        // sent, which puts up a dialog the user cancels before the form is sent again.
        pageFinishes(web, url);
        pageStarts(web, WEB + "/Payments/PayForBay");
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        pageStarts(web, WEB + "/Payments/PayForBay");
        pageFinishes(web, service.payForBayPage(url));
        assertEquals("Success\nYour payment has been accepted.\n\nExpires: " + expires() + ".\nOk\n", dialogText());
        clickDialogButton("Ok");
        backTo(menu);
        assertTrue(texts(decor(menu)).contains("12 - TMP111"));
    }

    /**
     * The offer page loads its impression as the cost screen opens and is hidden with its
     * countdown stopped. After paying, it is shown with the countdown started and holds the screen
     * against Back. Following it to the offer, the campaign impression and the thanks page adds
     * the offer and changes the success message.
     */
    @Test
    public void theSponsoredOfferShowsAfterPayingAndIsAddedWhenAccepted() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        PaySelectCostActivity cost = openCost(checkBay(openDetails(menu), "12"));
        WebView offer = cost.findViewById(R.id.webView);
        // Waits until the screen has set a client on the view, which the page callbacks below
        // need.
        waitFor("the offer page", () -> shadowOf(offer).getWebViewClient() != null);
        // The impression carries the space's position, the same point the map test checks for
        // space 12, written with six decimals and a point.
        String impression = WEB + "/UserProfile/Impression/A1001?latitude=-41.285800&longitude=174.776000";
        assertEquals(impression, shadowOf(offer).getLastLoadedUrl());
        pageStarts(offer, impression);
        pageFinishes(offer, impression);
        assertEquals("javascript:stopCountDown()", shadowOf(offer).getLastLoadedUrl());
        assertEquals(View.GONE, offer.getVisibility());

        cost.findViewById(R.id.autoButton).performClick();
        waitFor("the pay-per-minute quote", () -> !expiry(cost).equals("N/A"));
        answered("PayForBay", () -> click(decor(cost), "Start"));
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertEquals("javascript:startCountDown()", shadowOf(offer).getLastLoadedUrl());
        cost.onBackPressed();
        // Back is not honoured while the offer is showing.
        assertFalse(cost.isFinishing());

        pageStarts(offer, WEB + "/UserProfile/Offer/7");
        pageStarts(offer, WEB + "/Campaign/ActionCampaignImpression?offer=7");
        assertEquals(View.INVISIBLE, offer.getVisibility());
        pageStarts(offer, WEB + "/Campaign/Thanks");
        assertEquals("Success\nYour payment has been accepted and your offer has been added to My Offers.\n\n"
                + "You can access My Offers from the main menu.\n\nExpires: " + expires() + ".\n\nDon't forget to stop your session.\nOk\n", dialogText());
        clickDialogButton("Ok");
        backTo(menu);
        assertTrue(texts(decor(menu)).contains("12 - ABC123"));
        assertTrue(texts(decor(menu)).contains("Stop my parking session"));
    }

    /**
     * A zone is paid for with a plate added on the phone, one with a non-ASCII letter, and the
     * payment survives a restart. The menu shows zone and plate, the account lists the plate after
     * LOW456, and the restored payment has the same expiry and zone outline.
     */
    @Test
    public void aZonePaymentForANewPlateIsRestoredAtTheNextLogin() throws Exception {
        PaySelectDetailsActivity details = openDetails(logIn("bob@example.com", "parking2"));
        click(decor(details), "Add vehicle");
        ((EditText) dialog().findViewById(R.id.editText)).setText("MÜ1");
        clickDialogButton("Add");
        PayCheckDetailsActivity check = checkBay(details, "TE ARO");
        // The zone's outline is read before paying so it can be compared with the restored one.
        List<LatLng> zone = User.getCurrentUser().getCurrentTempPayment().getBayDetails().getRegion().getLocations();
        PaySelectMethodActivity method = openMethod(openCost(check), 0);
        method.findViewById(R.id.syderiaAccountCheckBoxButton).performClick();
        answered("PayForBay", () -> click(decor(method), "Start"));
        // Taken from the paid quote before the restart, and compared below with the restored
        // payment's own expiry, formatted the same way.
        String expires = expires();

        MainMenuActivity restarted = restartApp();
        assertTrue(texts(decor(restarted)), texts(decor(restarted)).contains("Zone & Vehicle\nTE ARO - MÜ1\n"));
        // The service added the plate paid for to the account's vehicles.
        assertEquals(Arrays.asList("LOW456", "MÜ1"), User.getCurrentUser().getVehicles().stream().map(Vehicle::getLicensePlate).collect(Collectors.toList()));
        assertEquals(expires, Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getLastSuccessfulPayment().getExpiresOn(), ""));
        // The points are compared through the list's string form, in order.
        assertEquals(zone.toString(), User.getCurrentUser().getLastSuccessfulPayment().getBayDetails().getRegion().getLocations().toString());
    }

    /**
     * An empty space is refused on the phone without a CheckBay call. An unknown space, and a
     * known one answered by an HTML page, both end in the unknown-space message and start no map
     * screen.
     */
    @Test
    public void theDetailsScreenRejectsAnEmptyOrUnknownSpace() throws IOException {
        PaySelectDetailsActivity details = openDetails(logIn("alice@example.com", "parking1"));
        ((EditText) details.findViewById(R.id.bayNameEditText)).setText("");
        click(decor(details), "Next");
        assertEquals("Oops\nPlease enter a space/zone name.\nOk\n", dialogText());
        assertFalse(service.operations().contains("CheckBay"));

        ((EditText) details.findViewById(R.id.bayNameEditText)).setText("NOWHERE");
        answered("CheckBay", () -> click(decor(details), "Next"));
        assertTrue(dialogText(), dialogText().contains("Unknown space/zone entered. Please try again."));
        assertNull(shadowOf(details).getNextStartedActivity());

        clickDialogButton("Ok");
        ((EditText) details.findViewById(R.id.bayNameEditText)).setText("12");
        // Space 12 is accepted by the normal service, so the same message here comes from the HTML
        // reply, not from the name.
        answeredByAPage(() -> click(decor(details), "Next"));
        assertTrue(dialogText(), dialogText().contains("Unknown space/zone entered. Please try again."));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * The check for an unknown space is backed out of while it is held. After both checks are
     * released, the screen acts on the answer to the second one and opens the map.
     */
    @Test
    public void aBayCheckCancelledAndSentAgainGoesOnWithTheNewAnswer() {
        PaySelectDetailsActivity details = openDetails(logIn("alice@example.com", "parking1"));
        EditText space = details.findViewById(R.id.bayNameEditText);
        CountDownLatch held = holdServerCalls();
        space.setText("NOWHERE");
        click(decor(details), "Next");
        dialog().onBackPressed();
        // Runs the back press's queued work before the second Next.
        shadowOf(Looper.getMainLooper()).idle();
        space.setText("12");
        click(decor(details), "Next");
        held.countDown();
        waitForOperation("CheckBay", 2);
        assertEquals(PayCheckDetailsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * No assertions beyond the waits. With a comma as decimal separator, it passes when the check
     * succeeds, the offer page gets its client and the pay-per-minute quote replaces N/A.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rDE")
    public void aSpaceIsCheckedOfferedAndQuotedWhereACommaSeparatesDecimals() {
        PaySelectCostActivity cost = openCost(checkBay(openDetails(logIn("alice@example.com", "parking1")), "12"));
        WebView offer = cost.findViewById(R.id.webView);
        waitFor("the offer page", () -> shadowOf(offer).getWebViewClient() != null);
        cost.findViewById(R.id.autoButton).performClick();
        waitFor("the pay-per-minute quote", () -> !expiry(cost).equals("N/A"));
    }

    /**
     * Pay-per-minute and then fixed amount are tapped before the first quote returns. Exactly two
     * GetQuotesForBay calls follow: one for the first tap and one for the amount picked, none for
     * the second tap.
     */
    @Test
    public void aSecondMethodTappedWhileTheQuoteLoadsSendsNoSecondRequest() {
        PaySelectCostActivity cost = openCost(checkBay(openDetails(logIn("alice@example.com", "parking1")), "12"));
        cost.findViewById(R.id.autoButton).performClick();
        cost.findViewById(R.id.manualButton).performClick();
        // The amount's quotes are asked for once the first answer is in.
        pickAmount(cost, 1, 0);
        assertEquals(2, service.operations().stream().filter("GetQuotesForBay"::equals).count());
    }

    /**
     * A plate already on the account, in any letter case, is refused; a new one is added at the
     * end and selected. Deleting the stored second plate asks the service, while deleting the new,
     * phone-only plate sends no second DeleteVehicle.
     */
    @Test
    public void vehiclesAreAddedOnThePhoneAndDeletedOnTheServiceToo() {
        PaySelectDetailsActivity details = openDetails(logIn("alice@example.com", "parking1"));
        Spinner vehicles = details.findViewById(R.id.vehiclesSpinner);
        assertEquals(Arrays.asList("ABC123", "XYZ789"), plates(vehicles));

        click(decor(details), "Add vehicle");
        Dialog plate = dialog();
        ((EditText) plate.findViewById(R.id.editText)).setText("abc123");
        clickDialogButton("Add");
        assertTrue(dialogText().contains("You already have this license plate number registered."));
        clickDialogButton("Ok");
        ((EditText) plate.findViewById(R.id.editText)).setText("NEW789");
        // The plate dialog is still open after the duplicate warning, so its own Add is tapped
        // with the new text.
        click(plate.getWindow().getDecorView(), "Add");
        assertFalse(plate.isShowing());
        assertEquals(Arrays.asList("ABC123", "XYZ789", "NEW789"), plates(vehicles));
        assertEquals("NEW789", ((Vehicle) vehicles.getSelectedItem()).getLicensePlate());

        answered("DeleteVehicle", () -> deleteIcon(vehicles, 1).performClick());
        // After the first delete the list is ABC123, NEW789, so position 1 is now the new plate.
        deleteIcon(vehicles, 1).performClick();
        assertEquals(Arrays.asList("ABC123"), plates(vehicles));
        assertEquals(1, User.getCurrentUser().getVehicles().size());
        assertEquals(1, service.operations().stream().filter("DeleteVehicle"::equals).count());
    }

    @Test
    public void spacesNearbyFromGetBaysAreSuggested() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        // Opening the details once and leaving at once starts GetBays. Its answer is waited for so
        // the next opening has spaces to suggest.
        openDetails(menu).finish();
        waitForOperation("GetBays", 1);

        PaySelectDetailsActivity details = openDetails(menu);
        assertTrue(dialogText().startsWith("Suggested Spaces/Zones\n"));
        clickRow(dialog().findViewById(R.id.listView), 0);
        assertEquals("12", ((EditText) details.findViewById(R.id.bayNameEditText)).getText().toString());
    }

    /**
     * Under a comma locale, the map shows the space's position and Show others adds a second
     * marker. Tapping that marker's info window checks its space, replacing the chosen bay with
     * WLG-CUBA-12 and the markers with its one. Its cost screen then refuses pay-per-minute.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rDE")
    public void anotherSpaceWithTheSameNameIsPickedWhereACommaSeparatesDecimals() {
        PayCheckDetailsActivity check = checkBay(openDetails(logIn("alice@example.com", "parking1")), "12");
        GoogleMap map = map(check);
        assertEquals("Confirm your space details", text(check, R.id.confimSpaceTextView));
        // Positions are compared through their string forms.
        assertEquals(new LatLng(-41.2858, 174.7760).toString(), map.getMarkers().get(0).getPosition().toString());

        click(decor(check), "Not your space? Show others with this name");
        Marker other = map.getMarkers().get(1);
        assertEquals("Tap to change", other.getTitle());
        // The marker is selected first, then its info window is tapped, which starts a CheckBay.
        map.clickMarker(other);
        answered("CheckBay", () -> map.clickInfoWindow(other));
        assertEquals("WLG-CUBA-12", User.getCurrentUser().getCurrentTempPayment().getBayDetails().getUniqueName());
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(-41.2925, 174.7750).toString(), map.getMarkers().get(0).getPosition().toString());

        PaySelectCostActivity cost = openCost(check);
        assertTrue(texts(decor(cost)).contains("Cuba Street P60"));
        cost.findViewById(R.id.autoButton).performClick();
        assertTrue(dialogText().contains("Sorry, you cannot use the pay per minute option for this space."));
    }

    /**
     * Built directly with no bay chosen, the map screen still opens and hides the
     * alternative-locations button.
     */
    @Test
    public void theMapScreenOpensWithNoSpaceBeingPaid() {
        logIn("alice@example.com", "parking1");
        PayCheckDetailsActivity check = Robolectric.buildActivity(PayCheckDetailsActivity.class).setup().get();
        assertEquals(View.GONE, check.findViewById(R.id.showAlternativeLocationsButton).getVisibility());
    }

    /**
     * The method screen's offer and account-details requests are held, the details wait is
     * cancelled and an account payment is started. As the offer and then the details are answered,
     * the payment's dialog stays up; only releasing the payment lets PayForBay finish.
     */
    @Test
    public void anOfferOrDetailsAnsweredWhilePayingLeaveThePaymentWaiting() {
        PaySelectCostActivity cost = openCost(checkBay(openDetails(logIn("alice@example.com", "parking1")), "TE ARO"));
        cost.findViewById(R.id.manualButton).performClick();
        pickAmount(cost, 1, 0);
        click(decor(cost), "Next");
        // The offer, asked for as the screen is made, and the account details, as it shows, answer late.
        CountDownLatch offer = holdServerCalls();
        // The screen is only created here, so requests made during creation wait behind the first
        // latch. The latch below catches those made as the screen starts and shows.
        ActivityController<PaySelectMethodActivity> screen = Robolectric.buildActivity(PaySelectMethodActivity.class, shadowOf(cost).getNextStartedActivity()).create();
        CountDownLatch details = holdServerCalls();
        PaySelectMethodActivity method = screen.start().postCreate(null).resume().visible().get();
        // The user backs out of the wait for the account details, and pays from the account.
        dialog().cancel();
        method.findViewById(R.id.syderiaAccountCheckBoxButton).performClick();
        CountDownLatch payment = holdServerCalls();
        click(decor(method), "Start");
        Dialog paying = dialog();

        // The offer's result object before release; the wait is for a different object, compared
        // by identity.
        Object before = GetAdAccountUserProfileManager.getCurrentInstance().getResult();
        offer.countDown();
        waitFor("the offer", () -> GetAdAccountUserProfileManager.getCurrentInstance().getResult() != before);
        assertTrue(paying.isShowing());
        details.countDown();
        // Left: the payment and what holds it.
        settle(2);
        assertTrue(paying.isShowing());
        payment.countDown();
        waitForOperation("PayForBay", 1);
    }

    /**
     * Space 46 takes no payment and has no charge, so it is called free. Space 47 takes no payment
     * but has a charge, so it is refused and no screen opens.
     */
    @Test
    public void aMeteredSpaceThatTakesNoPaymentIsFreeOnlyWithoutACharge() {
        PaySelectDetailsActivity details = openDetails(logIn("alice@example.com", "parking1"));
        PayCheckDetailsActivity free = checkBay(details, "46");
        click(decor(free), "Next");
        assertEquals("Oops\nSpace 46 is free at the moment - have a nice day!\nOk\n", dialogText());

        PayCheckDetailsActivity charged = checkBay(details, "47");
        click(decor(charged), "Next");
        assertEquals("Oops\nSorry, you cannot pay for space 47 using the smartphone app.\n\nPlease pay using another option.\nOk\n", dialogText());
        assertNull(shadowOf(charged).getNextStartedActivity());
    }

    /**
     * A bay check answers only the screen in front. A Pay details screen closed after its check
     * gets nothing when a permit screen checks, and the closed permit screen gets nothing when a
     * new Pay screen checks. Controllers drive each screen so it can be paused, stopped and
     * destroyed.
     */
    @Test
    public void aBayCheckReachesOnlyTheScreenInFront() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        ListView rows = menu.findViewById(R.id.listView1);
        clickRow(rows, rows(rows).indexOf("Pay"));
        ActivityController<PaySelectDetailsActivity> details = started(menu, PaySelectDetailsActivity.class);
        checkBay(details.get(), "12");
        close(details, menu);

        clickRow(rows, rows(rows).indexOf("Permit Park"));
        ActivityController<PermitSelectPermitActivity> permit = started(menu, PermitSelectPermitActivity.class);
        ((EditText) permit.get().findViewById(R.id.bayNameEditText)).setText("TE ARO");
        answered("CheckBay", () -> click(decor(permit.get()), "Next"));
        assertEquals(PermitCheckDetailsActivity.class.getName(), shadowOf(permit.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(details.get()).getNextStartedActivity());
        close(permit, menu);

        clickRow(rows, rows(rows).indexOf("Pay"));
        checkBay(started(menu, PaySelectDetailsActivity.class).get(), "12");
        assertNull(shadowOf(permit.get()).getNextStartedActivity());
    }

    // ---------- helpers ----------

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads N/A until the screen has a quote; the waits in this class key on that.
     */
    private static String expiry(PaySelectCostActivity cost) {
        return text(cost, R.id.expiryTimeValueTextView);
    }

    /** The expiry of the payment just made, as the success dialog writes it. */
    private static String expires() {
        // Formats the last successful payment's quote expiry in the short twelve-hour form, with
        // an empty string as the default.
        return Constants.getShortTimeTwelveHourFormatOrDefault(User.getCurrentUser().getLastSuccessfulPayment().getQuote().getExpiryTime(), "");
    }

    /** Taps the main menu's Pay row. */
    private PaySelectDetailsActivity openDetails(MainMenuActivity menu) {
        // The row opens the details screen, which is added to _flow.
        return opened(openRow(menu, "Pay", PaySelectDetailsActivity.class));
    }

    private <T extends Activity> T opened(T screen) {
        // Screens are appended in the order they open, the order backTo walks backwards.
        _flow.add(screen);
        return screen;
    }

    /** Types the space on the details screen and taps Next; returns the map screen the check opens. */
    private PayCheckDetailsActivity checkBay(PaySelectDetailsActivity details, String space) {
        ((EditText) details.findViewById(R.id.bayNameEditText)).setText(space);
        // The Next tap starts a CheckBay and is run through answered with that name; the map
        // screen is then taken from the started intent.
        answered("CheckBay", () -> click(decor(details), "Next"));
        return opened(next(details, PayCheckDetailsActivity.class));
    }

    private PaySelectCostActivity openCost(PayCheckDetailsActivity check) {
        click(decor(check), "Next");
        PaySelectCostActivity cost = opened(next(check, PaySelectCostActivity.class));
        // Settles what the cost screen starts as it opens, before callers tap its buttons.
        settle();
        return cost;
    }

    /** Picks a fixed amount of one dollar and some ten cents, and goes on to the payment method screen. */
    private PaySelectMethodActivity openMethod(PaySelectCostActivity cost, int tenCents) {
        // With tenCents 1 the amount is 1.10; with 0 it is 1.00.
        cost.findViewById(R.id.manualButton).performClick();
        pickAmount(cost, 1, tenCents);
        click(decor(cost), "Next");
        PaySelectMethodActivity method = opened(next(cost, PaySelectMethodActivity.class));
        settle();
        return method;
    }

    /** Taps Next on a fixed amount that goes to the operator's card page. */
    private PayOneOffPaymentActivity openCardPage(PaySelectCostActivity cost) {
        click(decor(cost), "Next");
        return opened(next(cost, PayOneOffPaymentActivity.class));
    }

    /** Steps the dollars, then the cents picker up, a finger's tap at a time, and waits for the quote they show. */
    private static void pickAmount(PaySelectCostActivity cost, int dollars, int tenCents) {
        // The screen enables and disables both pickers together.
        View dollarsUp = cost.findViewById(R.id.dollarsPicker).findViewById(R.id.incrementButton);
        View centsUp = cost.findViewById(R.id.centsPicker).findViewById(R.id.incrementButton);
        // Steps go to the dollars picker first, then the cents picker: with 1 and 1, step 0 goes
        // to dollars and step 1 to cents.
        for (int i = 0; i < dollars + tenCents; i++) {
            View up = i < dollars ? dollarsUp : centsUp;
            // Each step first waits for its button to be enabled, since the previous step may have
            // disabled both pickers.
            waitFor("the pickers", up::isEnabled);
            long time = SystemClock.uptimeMillis();
            // The up comes 50 ms after the down, at a point inside the button, as a real tap
            // would.
            up.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
            up.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // Ends once the pickers are enabled and the expiry shows a quote for the final amount.
        waitFor("the quote", () -> dollarsUp.isEnabled() && !expiry(cost).equals("N/A"));
    }

    private void payByCard(PaySelectMethodActivity method) {
        // Waits on the TopUpAccount call that giving the CCV starts.
        answered("TopUpAccount", () -> startTopUp(method));
    }

    /** Taps Start and gives the card's CCV, which starts the top-up. */
    private static void startTopUp(PaySelectMethodActivity method) {
        // Does not wait for the top-up, so callers can hold, cancel or repeat it.
        click(decor(method), "Start");
        assertTrue(dialogText().startsWith("Confirm Credit Card\nPlease enter your credit card's CCV\n"));
        ((EditText) dialog().findViewById(R.id.editText)).setText("123");
        clickDialogButton("Start");
    }

    /** Runs the action with the app pointed at a server that answers each request with a web page, as a proxy may. */
    private static void answeredByAPage(Runnable action) throws IOException {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.2", DataService.PORT), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            // Answers every path with status 200 and the same HTML body.
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        page.start();
        Config.setIpAddress("127.0.0.2");
        try {
            action.run();
            // Settles inside the try so the app's request is answered while this server still
            // runs.
            settle();
        } finally {
            // The address and server are restored even if the action fails, so later tests reach
            // the usual service.
            Config.setIpAddress("127.0.0.1");
            page.stop(0);
        }
    }

    /** The web page in the view navigates, as the page would; a WebView loads no pages here. */
    private static void pageStarts(WebView web, String url) {
        // Calls the view's client as a real page start would, then runs what it posted on the main
        // looper.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pageFinishes(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each finished screen's result to the one before it, last to first, and brings the main menu back. */
    private void backTo(MainMenuActivity menu) {
        // For a _flow of details, check, cost and method, the method's result goes to cost, cost's
        // to check, check's to details, and details' to the menu.
        for (int i = _flow.size() - 1; i >= 0; i--) {
            // Every screen of the flow must already be finishing when its result is handed back.
            assertTrue(_flow.get(i).isFinishing());
            returnResult(_flow.get(i), i > 0 ? _flow.get(i - 1) : menu);
        }
        // The menu is resumed last, after all results are in.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> plates(Spinner vehicles) {
        return IntStream.range(0, vehicles.getCount()).mapToObj(i -> ((Vehicle) vehicles.getItemAtPosition(i)).getLicensePlate()).collect(Collectors.toList());
    }

    private static View deleteIcon(Spinner vehicles, int position) {
        // Builds the drop-down row for the position afresh and returns its delete icon, so the
        // test taps it without opening the spinner.
        return vehicles.getAdapter().getDropDownView(position, null, vehicles).findViewById(R.id.deleteImageView);
    }

    private static GoogleMap map(PayCheckDetailsActivity check) {
        // A one-element array holds the map because the callback cannot assign a local. Idling the
        // main looper delivers the map, and the result is null if it never came.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) check.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The activity that the given one started last, driven through its lifecycle by a controller. */
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the last started activity is of the expected type, then builds that
        // activity from the intent through setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user backs out of the screen to the main menu. */
    private static void close(ActivityController<? extends Activity> screen, MainMenuActivity menu) {
        screen.get().finish();
        // The controller moves the finished screen through pause, stop and destroy, as the system
        // would, before the menu is resumed.
        screen.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
