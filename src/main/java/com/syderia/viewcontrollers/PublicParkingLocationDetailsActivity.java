/*
 * Shows the current user's public parking location as formatted text, titled with the location's
 * name. A footer button opens driving directions to it. Every value is read fresh from
 * User.getCurrentUser() on each call, so the screen shows whatever parking location is current
 * when the base text screen asks for its text and title.
 */
package com.syderia.viewcontrollers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.syderia.Constants;
import com.syderia.model.User;
import com.syderia.viewmodel.IFooterControl;

public class PublicParkingLocationDetailsActivity extends BaseTextActivity implements IFooterControl {

    @Override
    String getText() {
        // The description and the time-zone description each pass through
        // Constants.formatHTMLString separately and are then joined by a newline.
        return Constants.formatHTMLString(User.getCurrentUser().getPublicParkingLocation().getDescription()) + "\n" +
            Constants.formatHTMLString(User.getCurrentUser().getPublicParkingLocation().getParkingTimeZoneDescription());
    }

    @Override
    public void initializeFooter() {
        showFooterButton2("Directions", new View.OnClickListener() {
            public void onClick(View v) {
                getDirectionsToParkingLocation();
            }
        });
    }

    @Override
    boolean showVersionDetailsTextView() {
        return false;
    }

    @Override
    public String getHeaderTitle() {
        return User.getCurrentUser().getPublicParkingLocation().getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The footer is built only when the base onCreate has left _canContinue true.
        if (_canContinue) {
            initializeFooter();
        }
    }

    private void getDirectionsToParkingLocation() {

        // The maps address puts the user's current position as the start and the parking location
        // as the destination, each written as latitude,longitude, and hands it to whatever app
        // handles ACTION_VIEW.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
            Uri.parse("http://maps.google.com/maps?saddr="+ User.getCurrentUser().getCurrentLocation().getLatitude() +
            "," + User.getCurrentUser().getCurrentLocation().getLongitude() +
            "&daddr=" + User.getCurrentUser().getPublicParkingLocation().getLocation().latitude +
            "," + User.getCurrentUser().getPublicParkingLocation().getLocation().longitude + "&dirflg=d")));
    }
}
