/*
 * Public parking location drawn as a standard marker whose icon comes from the skin entry for the
 * location's operator id, with a "Tap to view details" snippet.
 */
package com.syderia.model;

import com.syderia.Constants;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

public class ClassicPublicParkingLocation extends PublicParkingLocation
{
    private static final String TAG = "ClassicPublicParkingLocation";

    public ClassicPublicParkingLocation(JSONObject jsonObject)
    {
        super(jsonObject);
    }

    protected Marker createMarker()
    {
        int markerDrawableId = Constants.Skin.getItemByPublicParkingOperatorId(_publicParkingOperatorId).getMarkerDrawableId();

        MarkerOptions options = new MarkerOptions()
                                .position(_location)
                                .title(_name)
                                .snippet("Tap to view details")
                                .anchor(0.5f, 0.8f)
                                .icon(BitmapDescriptorFactory.fromResource(markerDrawableId));

        return _map.addMarker(options);
    }
}
