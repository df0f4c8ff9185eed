/*
 * Tests the login screen against the replacement service: a good log-in, wrong or empty
 * credentials, a log-in cancelled and sent again, inactive and locked accounts, saved credentials
 * at restart, account-less use, password reset, sign-up, session renewal and logging.
 */
package com.syderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.model.ApplicationSettings;
import com.syderia.model.LogManager;
import com.syderia.model.User;
import com.syderia.model.web.AuthorizeJsonResult;
import com.syderia.viewcontrollers.MainMenuActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SyderiaActivityTest extends AppTestCase {

    @Test
    public void logInWithTheRightPasswordOpensTheMainMenu() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");

        // Besides setting the user, the log-in loads two vehicles for this seed account and stores
        // the email as the last one that worked.
        assertEquals("alice@example.com", User.getCurrentUser().getEmail());
        assertEquals(2, User.getCurrentUser().getVehicles().size());
        assertEquals("alice@example.com", ApplicationSettings.getApplicationSettings().getLastSuccessfulEmail());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldAsksToCheckTheCredentials() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        typeAndTapLogIn(login, "alice@example.com", "");
        // An empty password is refused on the screen itself: the service records no operation.
        assertTrue(dialogText().contains("Please check your credentials and try again."));
        assertTrue(service.operations().isEmpty());

        typeAndTapLogIn(login, "alice@example.com", "wrong");
        // A wrong password reaches the service once, leaves the login screen in place and sets no
        // current user.
        waitForOperation("Authorize", 1);
        assertTrue(dialogText().contains("Please check your credentials and try again."));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void aLogInCancelledAndSentAgainGoesOnWithTheNewCredentials() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        // Holding the task thread keeps the first, wrong log-in queued while its dialog is
        // cancelled and the right credentials are typed.
        CountDownLatch held = holdServerCalls();
        typeAndTapLogIn(login, "alice@example.com", "wrong");
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        typeAndTapLogIn(login, "alice@example.com", "parking1");
        // Both queued requests then run in order; the menu must still open, so the cancelled
        // answer does not stop the later log-in.
        held.countDown();
        next(login, MainMenuActivity.class);
        assertEquals("alice@example.com", User.getCurrentUser().getEmail());
    }

    @Test
    public void anAccountNotActivatedOrLockedIsToldSo() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        typeAndTapLogIn(login, "carol@example.com", "parking3");
        // The two seed accounts are in different states; the count is cumulative, so the second
        // check waits for 2.
        waitForOperation("Authorize", 1);
        assertTrue(dialogText().contains("This account has not yet been activated."));

        typeAndTapLogIn(login, "dave@example.com", "parking4");
        waitForOperation("Authorize", 2);
        assertTrue(dialogText().contains("It appears that your account has been locked."));
        assertNull(User.getCurrentUser());
    }

    @Test
    public void savedCredentialsLogInAtStart() throws Exception {
        logIn("bob@example.com", "parking2");
        restartApp();
        // Two Authorize calls: one from the typed log-in and one from the saved credentials after
        // the restart.
        assertEquals(2, service.operations().stream().filter("Authorize"::equals).count());
        assertEquals("bob@example.com", User.getCurrentUser().getEmail());
    }

    @Test
    public void useWithoutAnAccountLogsInATemporaryAccountWithGreyRows() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        click(login.getWindow().getDecorView(), "Continue without an account");
        // The app asks for confirmation first; Not now goes ahead without signing up.
        assertTrue(dialogText().contains("Are you sure you don't want to sign up for a Syderia account?"));
        clickDialogButton("Not now");

        MainMenuActivity menu = next(login, MainMenuActivity.class);
        // The first operation the service answers is the temporary account creation, not
        // Authorize.
        assertEquals("CreateTemporaryAccount", service.operations().get(0));
        assertTrue(ApplicationSettings.getApplicationSettings().getIsUsingUnregisteredUserMode());
        ListView list = menu.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.custom_list_item_no_subtitle_header);
            boolean grey = row.getCurrentTextColor() == Color.LTGRAY;
            String label = row.getText().toString();
            // A row must be light grey exactly when its label is one of the four listed, so Permit
            // Park is grey and any other label is not.
            assertEquals(label, label.equals("Permit Park") || label.equals("My Offers") || label.equals("My Account") || label.equals("Settings"), grey);
        }
    }

    @Test
    public void resetPasswordSendsTheEmailAndShowsTheAnswer() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        login.findViewById(R.id.ResetPasswordButton).performClick();
        // Submit with the field empty sends nothing to the service.
        clickDialogButton("Submit");
        assertTrue(service.operations().isEmpty());

        ((EditText) dialog().findViewById(R.id.editText)).setText("nobody@example.com");
        clickDialogButton("Submit");
        waitForOperation("ResetPassword", 1);
        // An unknown address reaches the service, and the error text it returns is shown.
        assertTrue(dialogText(), dialogText().contains("User not found"));

        login.findViewById(R.id.ResetPasswordButton).performClick();
        ((EditText) dialog().findViewById(R.id.editText)).setText("alice@example.com");
        clickDialogButton("Submit");
        waitForOperation("ResetPassword", 2);
        // A known address gets the message telling the user to check their inbox.
        assertTrue(dialogText().contains("Please check your email inbox for instructions to reset your password."));
    }

    @Test
    public void signUpOpensTheBrowserOnTheSignUpPage() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        click(login.getWindow().getDecorView(), "Sign up");

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page opens in the browser on the Dev host set in startService, port 4443, with
        // mobile=true.
        assertEquals("https://127.0.0.1:4443/Account/Signup?mobile=true", browser.getDataString());
    }

    @Test
    public void theSessionIsRenewedBeforeItExpires() throws Exception {
        logIn("alice@example.com", "parking1");
        AuthorizeJsonResult first = User.getCurrentUser().getAuthorizationResult();
        // The session nears its end: two minutes left.
        AuthorizeJsonResult nearEnd = new AuthorizeJsonResult();
        // Every /Date(n)/ value in the stored JSON becomes now plus 120000 ms, so the expiry, and
        // any other date in it, is two minutes away.
        nearEnd.loadJson(first.getJsonString().replaceAll("/Date\\(\\d+\\)/", "/Date(" + (System.currentTimeMillis() + 120000) + ")/"));
        User.getCurrentUser().setAuthorizationResult(nearEnd);

        // Moving the looper clock forward a minute runs the app's scheduled work, which the test
        // expects to send a second Authorize.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitForOperation("Authorize", 2);
        AuthorizeJsonResult renewed = User.getCurrentUser().getAuthorizationResult();
        // The renewed session has a new SID and ends more than 30 minutes from now.
        assertNotEquals(first.getSID(), renewed.getSID());
        assertTrue(renewed.getExpiresOn().getTime() > System.currentTimeMillis() + 30 * 60000);
    }

    @Test
    public void logMessageReachesTheLog() {
        logIn("alice@example.com", "parking1");
        // A fresh LogManager is installed; logging an empty map must still reach the service once
        // as Log.
        LogManager.setCurrentInstance(new LogManager());
        LogManager.getCurrentInstance().logMessage(new HashMap<String, String>());
        waitForOperation("Log", 1);
    }
}
