package com.syderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syderia.viewcontrollers.ActivityHelper;
import com.syderia.viewcontrollers.MainMenuActivity;

import dataservice.DataService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's screens against the replacement data service, started afresh for each test, with
 * the app pointed at it through its Dev setting. Between tests the app's singletons are cleared,
 * as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Near the Lambton Quay space 12 of the seed. */
    protected static final double LATITUDE = -41.2865, LONGITUDE = 174.7762;

    /**
     * Started in startService and stopped in stopService; its operations() list holds the name of
     * each operation the service answered in this test, and tests read it by count and by
     * position.
     */
    protected DataService service;

    /**
     * The app's server calls (AsyncTasks) queued or running in this test; they run one at a time,
     * as AsyncTask.execute runs them.
     */
    private static AtomicInteger _tasks;
    /**
     * A single thread, so queued calls run in the order execute was called; shutdownNow in
     * stopService interrupts whichever call is running, such as a held one.
     */
    private ExecutorService _taskThread;

    @Before
    public void startService() {
        // The executor below captures these locals, so it keeps counting into this test's counter
        // and thread; the static field lets the static settle helpers read the same counter.
        AtomicInteger tasks = _tasks = new AtomicInteger();
        ExecutorService taskThread = _taskThread = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted when queued rather than when started, so settle also waits for calls that
            // are still waiting behind another one.
            tasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decremented in finally, so a task that throws still lowers the count instead
                    // of leaving settle to time out.
                    tasks.decrementAndGet();
                }
            });
        });
        service = DataService.start();
        // Set after the service is up; the Dev environment with this address sends the app's
        // requests to the local service.
        Config.Current_Environment = Environment.Dev;
        Config.setIpAddress("127.0.0.1");
        // Granted up front so the app's permission checks for location and phone calls pass
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        // Every test starts from this fix; a test can move it by calling setLocation again.
        setLocation(LATITUDE, LONGITUDE);
    }

    @After
    public void stopService() throws Exception {
        _taskThread.shutdownNow();
        service.stop();
        // Read by reflection so that no manager is created when the test never made one, which
        // getInstance would do.
        Field volley = VolleyManager.class.getDeclaredField("_instance");
        volley.setAccessible(true);
        // Stops the queue's dispatch threads before clearSingletons drops the manager.
        if (volley.get(null) != null) {
            ((VolleyManager) volley.get(null)).getRequestQueue().stop();
        }
        // Runs last, after the threads that could still use the singletons have been stopped.
        clearSingletons();
    }

    /** Sets the GPS fix that Android's LocationManager reports. */
    protected static void setLocation(double latitude, double longitude) {
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds; requests answer on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 15 seconds of real time.
        long deadline = System.currentTimeMillis() + 15000;
        // Idling first lets a condition that queued main-thread messages already satisfy pass
        // without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // On timeout the message includes the texts of the last dialog, if it still shows,
                // so an error the app put up appears in the failure.
                Dialog dialog = ShadowDialog.getLatestDialog();
                throw new AssertionError("Timed out waiting for " + what
                        + (dialog != null && dialog.isShowing() ? "; the dialog shows: " + texts(dialog.getWindow().getDecorView()) : ""));
            }
            // A real sleep, because answers come from the task thread and the service on other
            // threads; each wake idles the looper again so their posted callbacks run before the
            // next check.
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the app's server calls have all come back and been handled. */
    protected static void settle() {
        settle(0);
    }

    /** Runs the main looper until no more than this many of the app's server calls are left, and the others are handled. */
    protected static void settle(int left) {
        // For example, settle(1) returns while one held call is still pending, once the other
        // calls have finished.
        waitFor("the app's server calls", () -> _tasks.get() <= left);
        // The count drops only after a task's body has run and posted its result, so this final
        // idle is what delivers those results to the app.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the service has answered the operation count times in all, and the app has read the answer. */
    protected void waitForOperation(String operation, int count) {
        // The count covers the whole test, so waiting for a second answer to the same operation
        // takes a count of 2; settle then lets the app finish handling it.
        waitFor(operation, () -> service.operations().stream().filter(operation::equals).count() >= count);
        settle();
    }

    /** The activity that the given one started last, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-slot array, because the lambda cannot assign to a local variable.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls see later
        // starts.
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails when the started screen is a different class from the one expected.
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, with the started intent
        // as its own.
        T activity = Robolectric.buildActivity(expected, intent[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the finished child's result to the activity that started it. */
    protected static void returnResult(Activity child, Activity parent) {
        // The child's own intent stands for the request, passed with the result code and data the
        // child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog showing last. */
    protected static Dialog dialog() {
        // ShadowDialog returns the last dialog created, which may already be dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** The title and message of the dialog showing last. */
    protected static String dialogText() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** Taps the button of the dialog showing last that shows this text. */
    protected static void clickDialogButton(String text) {
        click(dialog().getWindow().getDecorView(), text);
    }

    /** Taps the visible button under the view that shows this text. */
    protected static void click(View root, String text) {
        // Taps the first matching visible Button in depth-first order; the failure message lists
        // the texts that were there.
        View button = find(root, text);
        assertNotNull("no button " + text + " in " + texts(root), button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree from the search, so a button under a
        // GONE layout is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matching ignores case, so a button reading OK matches "ok".
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under the view, a line each. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        // EditText is left out so that typed input is not among the texts; a Button is a TextView,
        // so its label is included.
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // Each non-empty text ends in a newline, so a title and a message give "Title\nMessage\n".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The labels of the list's rows, as the rows show them. */
    protected static List<String> rows(ListView list) {
        // Each row is built fresh from the adapter with no view to recycle, then trimmed, so a
        // one-label row gives just its label and a row with two texts gives them joined by a
        // newline.
        return Stream.iterate(0, i -> i + 1).limit(list.getAdapter().getCount())
                .map(i -> texts(list.getAdapter().getView(i, null, list)).trim())
                .collect(Collectors.toList());
    }

    /** Taps the list's row at this position, as a finger would. */
    protected static void clickRow(ListView list, int position) {
        // The row view is built fresh from the adapter, and the position also serves as the row id
        // passed to the click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials on the login screen and taps Log in; returns the main menu with the account details. */
    protected MainMenuActivity logIn(SyderiaActivity login, String email, String password) {
        typeAndTapLogIn(login, email, password);
        MainMenuActivity menu = next(login, MainMenuActivity.class);
        // Waits until the account details answer has been handled; the count covers the whole
        // test, so only a test's first log-in actually waits here.
        waitForOperation("GetPublicUserAccountDetails", 1);
        return menu;
    }

    /** Types the credentials on the login screen and taps Log in. */
    protected static void typeAndTapLogIn(SyderiaActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.EmailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
        click(login.getWindow().getDecorView(), "Log in");
    }

    /**
     * Opens a fresh login screen and logs in through it.
     */
    protected MainMenuActivity logIn(String email, String password) {
        return logIn(Robolectric.buildActivity(SyderiaActivity.class).setup().get(), email, password);
    }

    /** Clears the app's singletons (fields holding their own class) and cached statics. */
    private static void clearSingletons() throws Exception {
        List<Path> classFiles;
        // Walks Maven's compiled main classes by a relative path, so the working directory has to
        // be the module root with the classes built there.
        try (Stream<Path> files = Files.walk(new File("target/classes/com").toPath())) {
            classFiles = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : classFiles) {
            // Turns a path into a class name, so target/classes/com/syderia/VolleyManager.class
            // becomes com.syderia.VolleyManager; a nested class keeps its $ name.
            String name = new File("target/classes").toPath().relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            if (!name.startsWith("com.syderia") && !name.startsWith("com.elvaria")) {
                continue;
            }
            // Loaded without initializing, so no static initializer runs for a class the test
            // never touched.
            Class<?> type = Class.forName(name, false, AppTestCase.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static, non-final fields whose type is exactly their own class are cleared,
                // such as VolleyManager._instance; statics of any other type are kept.
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // ActivityHelper's _dialog and notifManager are cleared by name, whatever their type; if
        // either field is missing, getDeclaredField throws and teardown fails.
        for (String name : new String[] { "_dialog", "notifManager" }) {
            Field field = ActivityHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Taps the main menu's row with this label; returns the screen it starts. */
    protected static <T extends Activity> T openRow(MainMenuActivity menu, String label, Class<T> screen) {
        ListView list = menu.findViewById(R.id.listView1);
        // A label that is not in the list gives index -1, which is passed on to clickRow as it is.
        clickRow(list, rows(list).indexOf(label));
        return next(menu, screen);
    }

    /**
     * As the app starts in a new process: its singletons cleared, what it saved kept. The saved
     * credentials log in again; returns the main menu with the account details.
     */
    protected static MainMenuActivity restartApp() throws Exception {
        // Only static fields are cleared, and settings the app saved are kept, which is what lets
        // the saved credentials log in again.
        clearSingletons();
        // Given saved credentials, the login screen moves on to the main menu by itself; settle
        // then waits for every call it started.
        MainMenuActivity menu = next(Robolectric.buildActivity(SyderiaActivity.class).setup().get(), MainMenuActivity.class);
        settle();
        return menu;
    }

    /** Holds back the app's server calls, which run one at a time after this one, until the latch is counted down. */
    protected static CountDownLatch holdServerCalls() {
        CountDownLatch held = new CountDownLatch(1);
        // This task takes the single task thread and blocks it, so every call executed after it
        // waits; it also counts in the task counter, so settle() cannot return until the latch is
        // released.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    // The interrupt from shutdownNow at teardown ends the wait; the thread's
                    // interrupt flag is set again.
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        return held;
    }

    /** Does the action and waits until the service has answered the operation once more. */
    protected void answered(String operation, Runnable action) {
        // Counts the answers given so far; with 2 earlier Authorize answers, this waits for a
        // third.
        long before = service.operations().stream().filter(operation::equals).count();
        action.run();
        waitForOperation(operation, (int) before + 1);
    }
}
