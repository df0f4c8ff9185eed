/*
 * Tests the My Offers screen against the replacement service: its two rows and the web pages they
 * open, a profile request that is cancelled and started again, and the sign-up prompt shown when
 * no account is used.
 */
package com.elvaria.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elvaria.model.GetAdAccountUserProfileManager;
import com.syderia.AppTestCase;
import com.syderia.R;
import com.syderia.SyderiaActivity;
import com.syderia.viewcontrollers.MainMenuActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyOffersMenuActivityTest extends AppTestCase {

    @Test
    public void myOffersFromTheMenuOpensTheWalletAndTheSettingsPages() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        MyOffersMenuActivity offers = openRow(menu, "My Offers", MyOffersMenuActivity.class);
        // Waits until the profile answer has been handled before the rows are read.
        waitForOperation("GetAdAccountUserProfile", 1);
        ListView list = offers.findViewById(R.id.listView1);
        assertEquals(Arrays.asList("My Offers", "Settings"), rows(list));

        clickRow(list, 0);
        WebView wallet = next(offers, NoHeaderWebViewActivity.class).findViewById(R.id.webView);
        // Both pages load from the Dev web host on port 4443 and end in the same account segment.
        assertEquals("https://127.0.0.1:4443/UserProfile/Wallet/A1001", shadowOf(wallet).getLastLoadedUrl());
        clickRow(list, 1);
        WebView settings = next(offers, NoHeaderWebViewActivity.class).findViewById(R.id.webView);
        assertEquals("https://127.0.0.1:4443/UserProfile/Settings/A1001", shadowOf(settings).getLastLoadedUrl());
    }

    @Test
    public void aWaitCancelledAndStartedAgainOnReturnKeepsTheNewProfile() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        // The held task blocks the single task thread, so the profile request made by opening the
        // screen queues behind it.
        CountDownLatch held = holdServerCalls();
        MyOffersMenuActivity offers = openRow(menu, "My Offers", MyOffersMenuActivity.class);
        // Backing out of the progress dialog cancels the wait; pausing and resuming the screen
        // then starts a second profile request.
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(offers);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(offers);
        // Releasing the latch lets both queued requests reach the service, which is why the count
        // waited for is 2.
        held.countDown();
        waitForOperation("GetAdAccountUserProfile", 2);
        assertFalse(dialogText(), dialog().isShowing());
        // The dialog of the second wait must be closed, and the manager must keep a profile
        // result.
        assertNotNull(GetAdAccountUserProfileManager.getCurrentInstance().getResult());
    }

    @Test
    public void withoutAnAccountMyOffersAsksToSignUp() {
        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class).setup().get();
        click(login.getWindow().getDecorView(), "Continue without an account");
        clickDialogButton("Not now");
        MainMenuActivity menu = next(login, MainMenuActivity.class);
        settle();

        // For an account-less user, row 4 is My Offers; tapping it prompts to sign up and starts
        // no screen.
        assertEquals("My Offers", rows(menu.findViewById(R.id.listView1)).get(4));
        clickRow(menu.findViewById(R.id.listView1), 4);
        assertTrue(dialogText().contains("Sign up to enable this option."));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
