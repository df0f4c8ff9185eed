/*
 * Drives the availability map screen under Robolectric against the seeded test service. Each test
 * logs in, opens the "Check Availability" row, and searches either by address or at the map
 * centre. It then checks the markers, shapes, info windows and started intents that the activity
 * produces. Address searches go first through the shadowed Geocoder below, then to
 * GetCityForPublicParkingLocation and GetPublicParkingLocations. The tests count those calls in
 * service.operations(). Replies arrive after the tap, so every read of the map is preceded by
 * waitForOperation on the operation's name. The helpers at the end wrap the search dialog and find
 * a marker by its exact position.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syderia.AppTestCase;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.Payment;
import com.syderia.model.Region;
import com.syderia.model.User;
import com.syderia.model.Vehicle;
import com.syderia.model.web.CheckBayJsonResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Installing the shadow on the class applies it to every test here, so any Geocoder the activity
 * creates resolves names only from the fixed table.
 */
@Config(shadows = FindActivityTest.ShadowNamedPlaceGeocoder.class)
public class FindActivityTest extends AppTestCase {

    /**
     * Android's Geocoder asks a geocoding service, which Robolectric leaves unanswered for the
     * getFromLocationName(String, int) that the app calls (its own shadow serves only the listener
     * form). This one knows two places by name and nothing else.
     */
    @Implements(Geocoder.class)
    public static class ShadowNamedPlaceGeocoder {
        /**
         * Markers are later found with LatLng.equals, so the Civic Square entry must hold exactly
         * the same coordinates as CIVIC_SQUARE for the camera and marker assertions to hold.
         */
        private static final Map<String, LatLng> _places = Map.of(
                "Civic Square, Wellington", new LatLng(-41.2889, 174.7772),
                "Christchurch", new LatLng(-43.5321, 172.6362));

        /**
         * Only the listener-taking overload is replaced; maxResults and the bounding box are
         * ignored.
         */
        @Implementation
        protected void getFromLocationName(String name, int maxResults, double south, double west, double north, double east,
                Geocoder.GeocodeListener listener) {
            // A name missing from the table still reaches the listener, with an empty list, which
            // is how the "Address/city not found." path is reached.
            List<Address> found = new ArrayList<>();
            if (_places.containsKey(name)) {
                // The single Address carries only latitude and longitude, and the listener is
                // called directly on the caller's thread before this method returns.
                found.add(new Address(Locale.getDefault()));
                found.get(0).setLatitude(_places.get(name).latitude);
                found.get(0).setLongitude(_places.get(name).longitude);
            }
            listener.onGeocode(found);
        }
    }

    /**
     * Equal to the geocoder's Civic Square entry, so a geocoded search centres on this car park's
     * marker.
     */
    private static final LatLng CIVIC_SQUARE = new LatLng(-41.2889, 174.7772);

    /** The file that Civic Square Car Park's floor-level maps are listed in. */
    private static final String CIVIC_SQUARE_TILES = "maps/654ECF2B-BFBB-4C18-B242-A4245C7A2D5B/PPL-WLG-1/tiles.csv";

    @Test
    public void anAddressSearchShowsEachLocationByItsTypeAndTheClosestOne() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        search(find, "Civic Square, Wellington");
        waitForOperation("GetPublicParkingLocations", 1);
        // Exactly one city lookup per search; a count of two would mean the search ran twice.
        assertEquals(1, service.operations().stream().filter("GetCityForPublicParkingLocation"::equals).count());

        // The closest, a car park with maps, also loads its floor levels, which add a marker.
        waitForOperation(CIVIC_SQUARE_TILES, 1);
        GoogleMap map = find._map;
        // Six markers: the five locations that a map-centre search also draws, plus the one added
        // for the floor levels.
        assertEquals(6, map.getMarkers().size());
        Marker civic = marker(map, CIVIC_SQUARE);
        assertEquals("Civic Square Car Park", civic.getTitle());
        // The icon follows the location type: a car park gets its drawable resource, another
        // location the default one, and the block face at Lambton Quay a generated bitmap with no
        // resource id.
        assertEquals(R.drawable.wilson_marker, civic.getIcon().getResourceId());
        assertEquals(R.drawable.default_marker, marker(map, new LatLng(-41.2870, 174.7740)).getIcon().getResourceId());
        assertNotNull(marker(map, new LatLng(-41.2858, 174.7760)).getIcon().getBitmap());
        // One zone, drawn as a four-point polygon, and one block face, drawn as a polyline in the
        // same orange used later for the vacant count.
        assertEquals(1, map.getPolygons().size());
        assertEquals(4, map.getPolygons().get(0).getPoints().size());
        assertEquals(1, map.getPolylines().size());
        assertEquals(Color.rgb(255, 144, 30), map.getPolylines().get(0).getColor());
        // The closest shows its window, with the camera on it.
        assertTrue(civic.isInfoWindowShown());
        // The camera target must equal the marker position exactly, not just lie near it.
        assertEquals(CIVIC_SQUARE, map.getCameraPosition().target);

        // The address is kept among the previous searches, and tapping it fills the field.
        click(find.getWindow().getDecorView(), "Search");
        // The Search dialog's field is reused here, so tapping a history row writes into the same
        // EditText that the search reads.
        EditText field = dialog().findViewById(R.id.editText);
        openSearchHistory(field);
        assertTrue(dialogText().contains("Previous Searches"));
        ListView history = dialog().findViewById(R.id.listView);
        // One entry only: the single search in this test.
        assertEquals(List.of("Civic Square, Wellington"), rows(history));
        clickRow(history, 0);
        assertEquals("Civic Square, Wellington", field.getText().toString());
    }

    @Test
    public void aSearchSaysWhatItCannotFind() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        click(find.getWindow().getDecorView(), "Search");
        openSearchHistory(dialog().findViewById(R.id.editText));
        // Checked before any search, so the history is still empty.
        assertTrue(dialogText().contains("No previous searches found."));
        clickDialogButton("Ok");

        // A blank field is rejected by the dialog before geocoding or any service call.
        search(find, "");
        assertTrue(dialogText().contains("Please enter an address/city."));
        search(find, "Atlantis");
        assertTrue(dialogText().contains("Address/city not found."));
        // Neither the blank search nor the unknown name reaches the service.
        assertFalse(service.operations().contains("GetCityForPublicParkingLocation"));

        // The nearest city's locations are all more than 20 km away.
        search(find, "Christchurch");
        waitForOperation("GetPublicParkingLocations", 1);
        // The location fetch does happen, so this message comes from filtering the reply and not
        // from a failed call.
        assertTrue(dialogText().contains("No available parking locations found."));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theMapCentreIsSearchedWhereACommaSeparatesDecimals() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        searchMapCentre(find);
        assertEquals(5, find._map.getMarkers().size());
    }

    @Test
    public void aSearchIsKeptWhenTheSettingsHoldNoPreviousSearches() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        // With the stored list null, the search has to create the list rather than append to one.
        ApplicationSettings.getApplicationSettings().setAddresses(null);
        search(find, "Christchurch");
        waitForOperation("GetPublicParkingLocations", 1);
        assertEquals(List.of("Christchurch"), ApplicationSettings.getApplicationSettings().getAddresses());
    }

    @Test
    public void theBlockFaceWindowAndTheDetailsScreenGiveDirections() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        searchMapCentre(find);
        GoogleMap map = find._map;

        // A block face on Cuba Street; its marker opens the custom window, not the map's own info
        // window.
        LatLng spot = new LatLng(-41.2925, 174.7750);
        map.clickMarker(marker(map, spot));
        settle();
        View window = find.findViewById(R.id.blockFaceInfoWindow);
        assertEquals(View.VISIBLE, window.getVisibility());
        // The window opens over its spot, with no further camera move.
        Point point = map.getProjection().toScreenLocation(spot);
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) window.getLayoutParams();
        // The window is centred on the marker's screen point and sits 10 dp above it. For example,
        // a point at x = 500 with a 300-pixel-wide window gives a leftMargin of 350.
        assertEquals(point.x - window.getWidth() / 2, place.leftMargin);
        assertEquals(point.y - window.getHeight() - (int) BaseFragmentActivity.convertDpToPixels(10), place.topMargin);
        TextView vacant = window.findViewById(R.id.iw_public_vacant_parks);
        assertEquals("2", vacant.getText().toString());
        // Same orange as the block face's polyline in the address-search test.
        assertEquals(Color.rgb(255, 144, 30), vacant.getCurrentTextColor());
        assertTrue(texts(window).contains("Cuba Street (Ghuznee to Vivian)"));
        // The page goes in as data, not as a URL that the stylesheet's '#' would cut before the description.
        assertTrue(shadowOf((WebView) window.findViewById(R.id.iw_public_web_view)).getLastLoadDataWithBaseURL().data.contains("<b>Mon-Sat</b> $3.00/hr, P60"));
        // The my-location button is hidden while the window is open, and it is shown again once
        // the window closes.
        assertFalse(map.getUiSettings().isMyLocationButtonEnabled());
        click(window, "Directions");
        // saddr is the user's position and daddr the spot. The longitude 174.7750 prints as
        // 174.775 because the double's own string form is used; dirflg=d asks for driving.
        assertEquals("http://maps.google.com/maps?saddr=-41.2865,174.7762&daddr=-41.2925,174.775&dirflg=d",
                shadowOf(find).getNextStartedActivity().getDataString());
        click(window, "Close");
        assertEquals(View.GONE, window.getVisibility());
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());

        Marker lambtonQuay = marker(map, new LatLng(-41.2858, 174.7760));
        map.clickMarker(lambtonQuay);
        // Tapping the info window, not the marker, opens the details screen.
        map.clickInfoWindow(lambtonQuay);
        PublicParkingLocationDetailsActivity details = next(find, PublicParkingLocationDetailsActivity.class);
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("lambton quay\n") && shown.contains("On-street parking, Lambton Quay")
                && shown.contains("Mon-Sat 8am-6pm $2.50/hr, P120"));
        click(details.getWindow().getDecorView(), "Directions");
        Intent directions = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The same user position as the start point, with this location as the destination.
        assertEquals("http://maps.google.com/maps?saddr=-41.2865,174.7762&daddr=-41.2858,174.776&dirflg=d", directions.getDataString());
    }

    @Test
    public void payStopsARunningPayPerMinuteSessionBeforeThePayFlow() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        click(find.getWindow().getDecorView(), "Pay");
        // With no session running, Pay goes straight to the details screen.
        assertEquals(PaySelectDetailsActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());

        // The seed's session S3002 in the Te Aro zone is still open.
        CheckBayJsonResult zone = new CheckBayJsonResult(null, null, true, new Region("TE ARO", List.of(new LatLng(-41.2905, 174.7740))), true, "WLG-ZONE-TEARO", true, true);
        // Recording a per-minute (Auto) payment as the last one is what makes Pay ask to stop a
        // session first.
        User.getCurrentUser().setLastSuccessfulPayment(
                new Payment(new Vehicle("ABC123"), "TE ARO", zone, 60, new Date(), 60, null, "S3002", false, Payment.PaymentType.Auto));
        click(find.getWindow().getDecorView(), "Pay");
        assertTrue(dialogText().contains("(This will also stop your current pay per minute session)"));
        clickDialogButton("Yes");
        // The stop is a real service call, made before the pay flow starts.
        waitForOperation("ClosePaymentOnBay", 1);
        assertTrue(dialogText(), dialogText().contains("Your session in zone TE ARO has been successfully stopped."));
        clickDialogButton("Ok");
        assertEquals(PaySelectDetailsActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
        // The local payment is marked stopped as well as the session on the service.
        assertTrue(User.getCurrentUser().getLastSuccessfulPayment().getIsStopped());
    }

    @Test
    public void theNextVisitDrawsTheLoadedLocationsAgainAndAsksOnlyForTheCity() {
        MainMenuActivity menu = logIn("alice@example.com", "parking1");
        FindActivity find = openRow(menu, "Check Availability", FindActivity.class);
        searchMapCentre(find);
        assertEquals(1, find._map.getPolylines().size());
        // Finishing and pausing ends the first screen, so the second one must draw the already
        // loaded locations without fetching them again.
        find.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(find);

        FindActivity again = openRow(menu, "Check Availability", FindActivity.class);
        assertEquals(5, again._map.getMarkers().size());
        assertEquals(1, again._map.getPolylines().size());
        assertEquals(1, again._map.getPolygons().size());
        click(again.getWindow().getDecorView(), "Search");
        clickDialogButton("Use map center");
        // The second city lookup is the only new call: the location fetch count stays at one.
        waitForOperation("GetCityForPublicParkingLocation", 2);
        assertEquals(1, service.operations().stream().filter("GetPublicParkingLocations"::equals).count());
        // The closest location's window opens again after the redraw.
        assertTrue(marker(again._map, new LatLng(-41.2858, 174.7760)).isInfoWindowShown());
    }

    @Test
    public void aSearchAfterComingBackFromADetailsScreenAddsEachLocationOnce() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        searchMapCentre(find);
        GoogleMap map = find._map;
        LatLng lambtonQuay = new LatLng(-41.2858, 174.7760);
        map.clickInfoWindow(marker(map, lambtonQuay));
        next(find, PublicParkingLocationDetailsActivity.class);
        // Pausing and resuming by hand mimics coming back from the details screen, which is where
        // duplicate markers could be added.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(find);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(find);

        // Another city's locations join the ones on the map.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-36.8485, 174.7633), 16));
        click(find.getWindow().getDecorView(), "Search");
        clickDialogButton("Use map center");
        waitForOperation("GetPublicParkingLocations", 2);
        // The five Wellington locations plus two from the other city: seven, each added once.
        // _otherMarkers must track exactly the same set.
        assertEquals(7, map.getMarkers().size());
        assertEquals(7, find._otherMarkers.size());
    }

    @Test
    public void pickingAFloorLevelShowsItsTilesAndHidesTheMarkerWhereTheLevelHasThem() {
        FindActivity find = openRow(logIn("alice@example.com", "parking1"), "Check Availability", FindActivity.class);
        searchMapCentre(find);
        GoogleMap map = find._map;
        // The seed's manifest: level 1 has tiles at zoom 17 only, level 2 at zoom 18.
        map.clickMarker(marker(map, CIVIC_SQUARE));
        // Clicking the car park's marker is what loads the tile list; the test must wait for it
        // before zooming.
        waitForOperation(CIVIC_SQUARE_TILES, 1);
        // At zoom 18, level 2 has tiles and level 1 has none.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(CIVIC_SQUARE, 18));
        settle();
        List<TileOverlay> levels = map.getTileOverlays();
        // The floor-level marker is the last one added to the map.
        Marker tileMarker = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(2, levels.size());
        assertTrue(tileMarker.isVisible());

        ViewGroup frame = find.findViewById(R.id.tile_radio_group_frame);
        // The radio group is the frame's last child, with one button per level in order.
        RadioGroup group = (RadioGroup) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("1\n2\n", texts(group));
        click(frame, "2");
        assertEquals("2", ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());
        assertTrue(levels.get(1).isVisible());
        assertFalse(levels.get(0).isVisible());
        // Level 2 has tiles at zoom 18, so its overlay replaces the marker.
        assertFalse(tileMarker.isVisible());
        click(frame, "1");
        assertTrue(levels.get(0).isVisible());
        assertFalse(levels.get(1).isVisible());
        // Level 1 has no tiles at zoom 18, so the marker comes back.
        assertTrue(tileMarker.isVisible());
    }

    /** Taps Search, types the text and taps the dialog's Search. */
    private static void search(FindActivity find, String text) {
        click(find.getWindow().getDecorView(), "Search");
        ((EditText) dialog().findViewById(R.id.editText)).setText(text);
        // Each call reopens the dialog, so repeated searches in one test each start from a fresh
        // field.
        clickDialogButton("Search");
    }

    /** Searches at the map's centre, which follows the user (near Lambton Quay); waits for the locations. */
    private void searchMapCentre(FindActivity find) {
        click(find.getWindow().getDecorView(), "Search");
        clickDialogButton("Use map center");
        // Waits only until one location fetch is recorded; a test that searches again waits with a
        // higher count itself.
        waitForOperation("GetPublicParkingLocations", 1);
    }

    /** Lifts a finger off the drop-down triangle at the field's right end. */
    private static void openSearchHistory(EditText field) {
        // Only an ACTION_UP is sent, with no matching down, at x equal to the field's right edge
        // and y = 1. The field's touch handling opens the history on that up event alone.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight(), 1, 0));
    }

    private static Marker marker(GoogleMap map, LatLng position) {
        // Positions are matched exactly; with no marker there, orElseThrow fails the test.
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(position)).findFirst().orElseThrow();
    }
}
