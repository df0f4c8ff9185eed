/*
 * Runs the app outside the test suite to look at its first real screen. It makes sure the data
 * service is listening, points the Dev config at it, creates the splash screen and polls for the
 * activity that screen starts, then builds that activity from the same intent. The texts the
 * screen shows go to standard output, and the drawn view tree goes to a PNG file.
 */
package com.syderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syderia.viewcontrollers.SplashScreenActivity;

import dataservice.DataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the splash screen, then the login screen it hands over to.
 * Prints the texts the screen shows and saves a picture of it to target/screens/login.png.
 * The app is pointed at the replacement data service on 127.0.0.1:28001, which is started here
 * when nothing listens there yet; pom.xml's proxy setting sends the floor-level map files' host
 * there too.
 * Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // A plain connection probe: when a connection is accepted, the socket is closed at once
        // and the running service is reused.
        try (Socket socket = new Socket("127.0.0.1", DataService.PORT)) {
            System.out.println("Data service: already listening on 127.0.0.1:" + DataService.PORT);
        } catch (IOException nothingListens) {
            DataService.start();
            System.out.println("Data service: started on 127.0.0.1:" + DataService.PORT);
        }
        Config.Current_Environment = Environment.Dev;
        Config.setIpAddress("127.0.0.1");

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // Polls every 50 ms for up to 20 s, idling the main looper each time so the splash
        // screen's handoff can run; if nothing is started, next stays null and reading its
        // component below throws.
        for (long deadline = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < deadline; SystemClock.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The next screen's class is read from the intent instead of being assumed.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // Sized to the laid-out decor view; native graphics mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/login.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Unlike AppTestCase.texts, edit fields are included, and an empty field prints as its
            // hint in brackets.
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
