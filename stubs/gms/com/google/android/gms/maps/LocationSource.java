package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for the Google Maps interface of this name, which needs Google Play services on a
 * phone.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
