/*
 * Always an absolute position, never a relative move.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A camera move made by CameraUpdateFactory: the camera position that GoogleMap takes on.
 */
public final class CameraUpdate {

    final CameraPosition _cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        _cameraPosition = cameraPosition;
    }
}
