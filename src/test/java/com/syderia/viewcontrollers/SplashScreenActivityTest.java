/*
 * Starts the splash screen under Robolectric and follows it to the login screen it opens. It then
 * builds that screen from the same intent and checks that its email and password fields are
 * visible.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.syderia.R;
import com.syderia.SyderiaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashScreenActivityTest extends com.syderia.AppTestCase {

    @Test
    public void splashHandsOverToTheLoginScreen() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        // The upgrade check fails here (no network), and its error handler goes on to the login screen.
        long deadline = System.currentTimeMillis() + 20000;
        Intent next = null;
        // The failure comes back asynchronously, so the loop alternates idling the main looper
        // with real 50 ms sleeps. It stops when a started activity appears or 20 seconds have
        // passed.
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
            SystemClock.sleep(50);
        }
        assertEquals(SyderiaActivity.class.getName(), next.getComponent().getClassName());
        // The splash screen finishes itself when it hands over, so Back cannot return to it.
        assertTrue(splash.get().isFinishing());

        SyderiaActivity login = Robolectric.buildActivity(SyderiaActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.EmailEditText).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.PasswordEditText).getVisibility());
    }
}
