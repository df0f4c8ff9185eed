/*
 * Drives the permit screens end to end under Robolectric, using the helpers of AppTestCase.
 * permitPark opens the select screen, checkSpace follows CheckBay to the check screen, and
 * getPermit follows GetPermit to the confirm screen, so each step needs the screen the step before
 * returned. tapAndWait wraps the tap in answered with the operation's name. The asserts read the
 * shared ApplicationSettings and User.getCurrentUser() state as well as the text on screen.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syderia.AppTestCase;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.Permit;
import com.syderia.model.SyderiaTimeZone;
import com.syderia.model.User;
import com.syderia.model.Vehicle;
import com.syderia.model.web.CheckBayJsonResult;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

/**
 * The permit jobs, from the main menu's Permit Park row: PermitSelectPermitActivity, then
 * PermitCheckDetailsActivity, then PermitConfirmDetailsActivity.
 */
public class PermitSelectPermitActivityTest extends AppTestCase {

    /**
     * The whole accepted path for this account's zone permit: apply it, hand the results back down
     * the screens, check what the settings recorded, then let the main menu pick it up.
     */
    @Test
    public void aZonePermitIsAppliedSavedAlertedAndShownOnTheMainMenu() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        PermitSelectPermitActivity select = permitPark(menu);
        // For this account the spinners start on permit 3-RES100 and vehicle ABC123, and every
        // later assert on the confirm screen, the settings and the main menu expects these two
        // values.
        assertEquals("3-RES100", ((Spinner) select.findViewById(R.id.permitsSpinner)).getSelectedItem().toString());
        assertEquals("ABC123", ((Spinner) select.findViewById(R.id.vehiclesSpinner)).getSelectedItem().toString());

        PermitCheckDetailsActivity check = checkSpace(select, "TE ARO");
        assertTrue(texts(check.getWindow().getDecorView()).startsWith("confirm zone\nNext\nConfirm your zone details\n"));
        // The zone is drawn as a single polygon whose outline has four points.
        assertEquals(4, check._map.getPolygons().get(0).getPoints().size());

        PermitConfirmDetailsActivity confirm = getPermit(check);
        // The expiry is expected 365 days from now, formatted in the default locale. Only month,
        // day and the comma after them are compared, so neither the time of day nor the year
        // matters.
        String yearFromNow = new SimpleDateFormat("MMM dd, ").format(new Date(System.currentTimeMillis() + Duration.ofDays(365).toMillis()));
        String shown = texts(confirm.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("confirm permit\nApply\nPermit:\n3-RES100\nSpace:\nTE ARO\nVehicle:\nABC123\nExpires on:\n" + yearFromNow));

        // Apply sends ApplyPermitToBay, and the success dialog has to be dismissed with Ok before
        // the screens are unwound.
        tapAndWait(confirm, "Apply", "ApplyPermitToBay");
        assertTrue(dialogText().contains("Your permit (3-RES100) has been successfully applied to space TE ARO."));
        clickDialogButton("Ok");
        // The check screen behind, if the system rebuilt it, opens with the permit no longer pending.
        Robolectric.buildActivity(PermitCheckDetailsActivity.class, check.getIntent()).setup();
        // Results go back one screen at a time, from confirm to check and from check to select, so
        // the select screen ends up holding result code 2.
        returnResult(confirm, check);
        returnResult(check, select);
        assertEquals(2, shadowOf(select).getResultCode());
        // A successful apply stores the permit as the last selected one and puts its space first
        // among the recent space names.
        assertEquals("3-RES100", ApplicationSettings.getApplicationSettings().getLastSelectedPermit());
        assertEquals("TE ARO", ApplicationSettings.getApplicationSettings().getRecentlyUsedBayNames().get(0));

        // The expiry alerts' first tick redraws the main menu with the permit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertPermitShown(menu);
    }

    /**
     * Applying is enough to persist the permit: after restartApp both its menu lines and its zone
     * outline come back.
     */
    @Test
    public void aSavedZonePermitIsRestoredAtTheNextLogin() throws Exception {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        PermitConfirmDetailsActivity confirm = getPermit(checkSpace(permitPark(menu), "TE ARO"));
        tapAndWait(confirm, "Apply", "ApplyPermitToBay");

        menu = restartApp();
        assertPermitShown(menu);
        assertEquals(new LatLng(-41.2905, 174.7740), User.getCurrentUser().getLastSuccessfulPermit().getBayDetails().getRegion().getLocations().get(0));
    }

    /**
     * Puts a saved permit straight into the settings, bypassing the screens, and checks that the
     * main menu shows it after a restart.
     */
    @Test
    public void aSavedPermitForAZoneWithoutAFeeIsRestoredAtTheNextLogin() throws Exception {
        logIn("alice@example.com", "parking1");
        SyderiaTimeZone noFee = new SyderiaTimeZone(new JSONObject(
                "{\"Name\": \"Thorndon P120\", \"SydeRiaTimeZoneType\": 0, \"Charges\": [{\"CurrencyCode\": \"NZ$\", \"Charge\": 2.0, \"ChargeType\": 0}]}"));
        CheckBayJsonResult space = new CheckBayJsonResult(new LatLng(-41.2770, 174.7740), noFee, false, null, false, "WLG-THORNDON-45", true, true);
        ApplicationSettings settings = ApplicationSettings.getApplicationSettings();
        // The permit expires one hour (3,600,000 ms) from now and is for space 45 and vehicle
        // ABC123. Its encoded form is stored as the last successful permit.
        settings.setLastSuccessfulPermit(new Permit(3, "RES100", false, new Vehicle("ABC123"), "45", space, new Date(System.currentTimeMillis() + 3600000)).encodePermit());
        settings.save(RuntimeEnvironment.getApplication());

        MainMenuActivity menu = restartApp();
        // A permit saved this way shows under Space & Vehicle with its space 45, whereas the
        // applied zone permit in assertPermitShown shows under Zone & Vehicle with the zone name.
        assertTrue(texts(menu.getWindow().getDecorView()).contains("Space & Vehicle\n45 - ABC123\n"));
    }

    @Test
    public void anAppliedPermitsSpaceIsKeptWhenTheSettingsHoldNoRecentSpaces() {
        PermitConfirmDetailsActivity confirm = getPermit(checkSpace(permitPark(logIn("alice@example.com", "parking1")), "TE ARO"));
        // The list is cleared after the confirm screen is already open. The list checked below can
        // therefore only come from the apply, which must start a new one holding just TE ARO.
        ApplicationSettings.getApplicationSettings().setRecentlyUsedBayNames(null);
        tapAndWait(confirm, "Apply", "ApplyPermitToBay");
        assertEquals(List.of("TE ARO"), ApplicationSettings.getApplicationSettings().getRecentlyUsedBayNames());
    }

    /**
     * Space 12 first resolves to one marker. Asking for others adds more markers, and choosing the
     * second moves the temporary permit to that space before GetPermit refuses it.
     */
    @Test
    public void anotherSpaceNearbyWithTheSameNameIsPickedOnTheMap() {
        PermitSelectPermitActivity select = permitPark(logIn("alice@example.com", "parking1"));
        PermitCheckDetailsActivity check = checkSpace(select, "12");
        assertEquals(new LatLng(-41.2858, 174.7760), check._map.getMarkers().get(0).getPosition());

        click(check.getWindow().getDecorView(), "Not your space? Show others with this name");
        Marker other = check._map.getMarkers().get(1);
        assertEquals("Tap to change", other.getTitle());
        // clickInfoWindow throws unless the info window is showing. So clickMarker must come
        // first, and the screen's marker-click listener must not return true.
        check._map.clickMarker(other);
        check._map.clickInfoWindow(other);
        // Choosing the space sends CheckBay again. Afterwards the map keeps only the chosen
        // marker, and the temporary permit points at WLG-CUBA-12.
        waitForOperation("CheckBay", 2);
        assertEquals(1, check._map.getMarkers().size());
        assertEquals(new LatLng(-41.2925, 174.7750), check._map.getMarkers().get(0).getPosition());
        assertEquals("WLG-CUBA-12", User.getCurrentUser().getCurrentTempPermit().getBayDetails().getUniqueName());

        // The permit is not valid for this space: the service says so and the screen stays.
        tapAndWait(check, "Next", "GetPermit");
        assertTrue(dialogText().contains("Sorry, you cannot apply your permit to this space."));
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void aPermitAndVehicleAddedOnTheScreenAreUsed() {
        PermitSelectPermitActivity select = permitPark(logIn("alice@example.com", "parking1"));
        click(select.getWindow().getDecorView(), "Add permit");
        ((EditText) dialog().findViewById(R.id.prefixEditText)).setText("5");
        ((EditText) dialog().findViewById(R.id.permitIdEditText)).setText("new1");
        // The added permit shows as prefix, dash and upper-cased id, so 5 and new1 give 5-NEW1.
        // The plate new9 likewise becomes NEW9, and both become the spinners' selections.
        clickDialogButton("Add");
        click(select.getWindow().getDecorView(), "Add vehicle");
        ((EditText) dialog().findViewById(R.id.editText)).setText("new9");
        clickDialogButton("Add");
        assertEquals("5-NEW1", ((Spinner) select.findViewById(R.id.permitsSpinner)).getSelectedItem().toString());
        assertEquals("NEW9", ((Spinner) select.findViewById(R.id.vehiclesSpinner)).getSelectedItem().toString());

        PermitCheckDetailsActivity check = checkSpace(select, "TE ARO");
        // The temporary permit made at CheckBay carries the vehicle just added, not the account's
        // ABC123.
        assertEquals("NEW9", User.getCurrentUser().getCurrentTempPermit().getVehicle().getLicensePlate());
        tapAndWait(check, "Next", "GetPermit");
        assertTrue(dialogText().contains("Sorry, this permit does not exist."));
    }

    @Test
    public void aSpaceOrPermitThatCantBeUsedShowsWhy() {
        PermitSelectPermitActivity select = permitPark(logIn("bob@example.com", "parking2"));
        ((EditText) select.findViewById(R.id.bayNameEditText)).setText("MUSEUM");
        // MUSEUM is already refused at CheckBay, on the select screen itself, and the dialog has
        // to be dismissed before the next space is tried.
        tapAndWait(select, "Next", "CheckBay");
        assertTrue(dialogText().contains("Sorry, you cannot apply your permit to this space.\n\nPlease pay using another option."));
        clickDialogButton("Ok");

        // 3-OLD200 has expired: the service tells so only when it is applied.
        PermitConfirmDetailsActivity confirm = getPermit(checkSpace(select, "TE ARO"));
        tapAndWait(confirm, "Apply", "ApplyPermitToBay");
        assertTrue(dialogText().contains("Sorry, this permit has expired. Please manually pay for your parking"));
        // A refused apply leaves no last successful permit behind.
        assertNull(User.getCurrentUser().getLastSuccessfulPermit());
    }

    private static PermitSelectPermitActivity permitPark(MainMenuActivity menu) {
        return openRow(menu, "Permit Park", PermitSelectPermitActivity.class);
    }

    /**
     * setText replaces whatever name the field held, so one select screen can be reused for a
     * second space after a refused one.
     */
    private PermitCheckDetailsActivity checkSpace(PermitSelectPermitActivity select, String space) {
        ((EditText) select.findViewById(R.id.bayNameEditText)).setText(space);
        tapAndWait(select, "Next", "CheckBay");
        return next(select, PermitCheckDetailsActivity.class);
    }

    private PermitConfirmDetailsActivity getPermit(PermitCheckDetailsActivity check) {
        tapAndWait(check, "Next", "GetPermit");
        return next(check, PermitConfirmDetailsActivity.class);
    }

    /** Taps the screen's button and waits for the service's answer to the operation it sends. */
    private void tapAndWait(Activity screen, String button, String operation) {
        answered(operation, () -> click(screen.getWindow().getDecorView(), button));
    }

    /**
     * The menu must show the zone line and the permit line with its clear action, and its list
     * must offer Start New Permit Session. Passing shown as the message prints the screen text on
     * failure.
     */
    private static void assertPermitShown(MainMenuActivity menu) {
        String shown = texts(menu.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Zone & Vehicle\nTE ARO - ABC123\n") && shown.contains("3-RES100\nClear my parking session\n"));
        assertTrue(rows(menu.findViewById(R.id.listView1)).contains("Start New Permit Session"));
    }
}
