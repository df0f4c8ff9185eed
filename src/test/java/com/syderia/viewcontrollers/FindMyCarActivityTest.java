/*
 * Follows the find-my-car screen end to end. It saves the map centre as the car's position with a
 * note, gives walking directions, and edits the note from the marker's info window. It then
 * restarts the app, checks the car is restored, and clears it. The saved position is checked on
 * the map and also in User and ApplicationSettings, so the test covers the path from the dialog
 * into stored settings and back on the next login.
 */
package com.syderia.viewcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.syderia.AppTestCase;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class FindMyCarActivityTest extends AppTestCase {

    private static final LatLng PARKED = new LatLng(-41.2880, 174.7770);

    @Test
    public void theCarIsSavedAtTheMapCentreWithANoteAndKeptAcrossARestart() throws Exception {
        FindMyCarActivity car = openRow(logIn("alice@example.com", "parking1"), "Find My Car", FindMyCarActivity.class);
        assertEquals("Save\nDirections\nClear\n", texts(car.findViewById(R.id.footerButtonPanel)));
        // button2 stays disabled until a car location is saved.
        assertFalse(car.findViewById(R.id.button2).isEnabled());

        // Pan to the car and save it there with a note.
        car._map.moveCamera(CameraUpdateFactory.newLatLngZoom(PARKED, 18));
        click(car.getWindow().getDecorView(), "Save");
        ((EditText) dialog().findViewById(R.id.editText)).setText("Level 2 by the lift");
        clickDialogButton("Save");
        Marker marker = car._map.getMarkers().get(0);
        assertEquals(PARKED, marker.getPosition());
        assertEquals("Level 2 by the lift", marker.getTitle());
        assertEquals("Tap here to edit", marker.getSnippet());
        // Once a car is saved, the centre crosshair is hidden and the first footer button becomes
        // My Car.
        assertEquals(View.GONE, car.findViewById(R.id.CenterIcon).getVisibility());
        assertEquals("My Car\nDirections\nClear\n", texts(car.findViewById(R.id.footerButtonPanel)));

        // Walk there, then edit the note from the car's window.
        click(car.getWindow().getDecorView(), "Directions");
        // dirflg=w asks for walking, and 174.7770 prints as 174.777 from the double's string form.
        assertEquals("http://maps.google.com/maps?saddr=-41.2865,174.7762&daddr=-41.288,174.777&dirflg=w",
                shadowOf(car).getNextStartedActivity().getDataString());
        car._map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-41.2800, 174.7700), 18));
        // My Car recentres the camera on the saved position after panning away.
        click(car.getWindow().getDecorView(), "My Car");
        assertEquals(PARKED, car._map.getCameraPosition().target);
        // Tapping the car's info window reopens the note dialog with the current text, so editing
        // replaces the note rather than starting empty.
        car._map.clickInfoWindow(marker);
        EditText note = dialog().findViewById(R.id.editText);
        assertEquals("Level 2 by the lift", note.getText().toString());
        note.setText("Level 3");
        clickDialogButton("Save");

        // The edited note must survive the restart, so it is stored, not only held on the marker.
        MainMenuActivity menu = restartApp();
        FindMyCarActivity again = openRow(menu, "Find My Car", FindMyCarActivity.class);
        marker = again._map.getMarkers().get(0);
        assertEquals(PARKED, marker.getPosition());
        assertEquals("Level 3", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());

        click(again.getWindow().getDecorView(), "Clear");
        assertTrue(dialogText().contains("Are you sure you want to clear this car location?"));
        clickDialogButton("Yes");
        assertTrue(again._map.getMarkers().isEmpty());
        assertEquals(View.VISIBLE, again.findViewById(R.id.CenterIcon).getVisibility());
        assertEquals("Save\nDirections\nClear\n", texts(again.findViewById(R.id.footerButtonPanel)));
        assertNull(User.getCurrentUser().getVehicleLocation());
        // Clearing removes the location from both the current user and the stored settings.
        assertNull(ApplicationSettings.load(again).getLastSavedVehicleLocation());
    }
}
