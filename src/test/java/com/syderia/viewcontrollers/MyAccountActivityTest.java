/*
 * Robolectric tests of the My Account screen and the screens it opens: the balance line, the
 * top-up picker that hands off to a browser, the card page, a phone call that needs a permission,
 * and the paged payment history. Every test builds its account screen through myAccount, which
 * logs in, opens the menu row and waits for the account details, so the balance is loaded when
 * tests read it. Later screens are taken from the intent the previous one started, through next.
 * History tests wait on a running count of GetPaymentHistory operations, and one test edits the
 * service's seeded sessions by reflection before logging in.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.syderia.AppTestCase;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.User;

import dataservice.DataService;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class MyAccountActivityTest extends AppTestCase {

    /**
     * The picker starts at 20.00 and one step up gives 21.00. That amount reaches the browser URL
     * with the address's @ encoded as %40, is stored as the last chosen top-up, and leaves the
     * top-up screen finishing.
     */
    @Test
    public void myAccountShowsTheBalanceTopsUpOnTheWebsiteAndOpensTheCardPage() {
        MyAccountActivity account = myAccount("alice@example.com", "parking1");
        assertTrue(texts(account.getWindow().getDecorView()).startsWith("my account\nNZ$20.00\n"));

        click(account.getWindow().getDecorView(), "www.parking-service.example");
        TopUpAccountActivity topUp = next(account, TopUpAccountActivity.class);
        View up = topUp.findViewById(R.id.dollarsPicker).findViewById(R.id.incrementButton);
        // A full press, down then up, is sent so the increment button sees a complete tap.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        click(topUp.getWindow().getDecorView(), "Next");
        Intent browser = shadowOf(topUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:4443/Payments/OneOffPayment?email=alice%40example.com&amount=21.00", browser.getDataString());
        assertEquals(21.00, ApplicationSettings.getApplicationSettings().getLastSelectedTopUpAmount(), 0.001);
        assertTrue(topUp.isFinishing());

        // The account screen stays underneath the finished top-up screen, so its card row can be
        // tapped next.
        click(account.getWindow().getDecorView(), "My Credit Card");
        browser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1:4443/Payments/MyCreditCard?email=alice%40example.com", browser.getDataString());
    }

    /**
     * Under a German locale the balance still reads 3.20 despite the comma. The URL amount keeps a
     * point: 20.00, the picker's starting value, since no step is taken.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void withADecimalCommaTheBalanceReadsAndTheTopUpPageGetsItsAmount() {
        MyAccountActivity account = myAccount("bob@example.com", "parking2");
        assertEquals(3.20, User.getCurrentUser().getAccountBalance().getAccountBalanceInLocalCurrency(), 0.001);
        click(account.getWindow().getDecorView(), "www.parking-service.example");
        TopUpAccountActivity topUp = next(account, TopUpAccountActivity.class);
        click(topUp.getWindow().getDecorView(), "Next");
        assertEquals("https://127.0.0.1:4443/Payments/OneOffPayment?email=bob%40example.com&amount=20.00", shadowOf(topUp).getNextStartedActivity().getDataString());
    }

    /**
     * With the permission denied, the tap only asks for it, which Robolectric records as a started
     * REQUEST_PERMISSIONS activity. The grant result is then handed to the activity by hand, and
     * only then is the call placed.
     */
    @Test
    public void callNowDialsTheCallCentreOnceThePhonePermissionIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        MyAccountActivity account = myAccount("alice@example.com", "parking1");
        // The button's text holds the number on its second line, and the same number becomes the
        // tel: URI.
        click(account.getWindow().getDecorView(), "Call Now\n+648005550199");
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(account).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(account).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The request code is read back from the recorded request so the activity recognises the
        // result as its own.
        account.onRequestPermissionsResult(shadowOf(account).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent call = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+648005550199", call.getDataString());
    }

    /**
     * The first page holds 25 receipts and the second holds the one left over. Row 0 covers
     * several sessions and opens a nested history of 2, while the single-session row 1 opens
     * nothing. button1 is enabled only off the first page and button3 only before the last.
     */
    @Test
    public void historyPagesThroughTheReceiptsAndOpensNestedOnes() {
        MyAccountActivity account = myAccount("erin@example.com", "parking5");
        click(account.getWindow().getDecorView(), "History");
        HistoryActivity history = next(account, HistoryActivity.class);
        waitForOperation("GetPaymentHistory", 1);
        ListView list = history.findViewById(R.id.listView1);
        assertEquals(25, list.getAdapter().getCount());
        // The row's text is the failure message, and (?s) lets each .* run across line breaks.
        assertTrue(rows(list).get(0), rows(list).get(0).matches("(?s)Started: .* \\(multiple\\)\nClosed: .*\nSpace: 12\nLicense Plate: ERN500\nPurchased: 40m \\(total\\)\nAmount: NZ\\$3.00"));
        assertFalse(history.findViewById(R.id.button1).isEnabled());
        assertTrue(history.findViewById(R.id.button3).isEnabled());

        clickRow(list, 1);
        assertNull(shadowOf(history).getNextStartedActivity());
        clickRow(list, 0);
        HistoryActivity nested = next(history, HistoryActivity.class);
        assertEquals(2, ((ListView) nested.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals("View Payment Receipt", nested.getTitle());

        // Paging is done on the outer history screen; the nested one opened above is left as it
        // is.
        click(history.getWindow().getDecorView(), "Next");
        // The wait counts rise 1, 2, 3 as the first load, Next and Previous each ask for a page.
        waitForOperation("GetPaymentHistory", 2);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(history.findViewById(R.id.button1).isEnabled());
        assertFalse(history.findViewById(R.id.button3).isEnabled());
        click(history.getWindow().getDecorView(), "Previous");
        waitForOperation("GetPaymentHistory", 3);
        assertEquals(25, list.getAdapter().getCount());
    }

    /**
     * With one receipt fewer the first page is exactly full. Next then brings an empty page whose
     * textView1 message shows, and Previous brings the 25 back and hides it.
     */
    @Test
    public void anEmptyPageSaysSoUntilPreviousBringsTheReceiptsBack() throws Exception {
        // Without the seed's last session, one of erin's, her 25 receipts fill exactly one page.
        Field state = DataService.class.getDeclaredField("_state");
        // The sessions sit in a list inside DataService's private _state object, reached here by
        // reflection.
        state.setAccessible(true);
        Field sessions = state.getType().getDeclaredField("_sessions");
        sessions.setAccessible(true);
        List<?> seeded = (List<?>) sessions.get(state.get(service));
        // The last seeded session is removed before logging in, so every history request below
        // reads the shortened list.
        seeded.remove(seeded.size() - 1);

        MyAccountActivity account = myAccount("erin@example.com", "parking5");
        click(account.getWindow().getDecorView(), "History");
        HistoryActivity history = next(account, HistoryActivity.class);
        waitForOperation("GetPaymentHistory", 1);
        click(history.getWindow().getDecorView(), "Next");
        waitForOperation("GetPaymentHistory", 2);
        assertEquals(0, ((ListView) history.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.textView1).getVisibility());

        click(history.getWindow().getDecorView(), "Previous");
        waitForOperation("GetPaymentHistory", 3);
        assertEquals(25, ((ListView) history.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals(View.GONE, history.findViewById(R.id.textView1).getVisibility());
    }

    /**
     * Waits on the second GetPublicUserAccountDetails operation before returning, so callers read
     * the balance only once it has come back.
     */
    private MyAccountActivity myAccount(String email, String password) {
        MainMenuActivity menu = logIn(email, password);
        MyAccountActivity account = openRow(menu, "My Account", MyAccountActivity.class);
        waitForOperation("GetPublicUserAccountDetails", 2);
        return account;
    }
}
