package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps interface of this name, which needs Google Play services on a
 * phone.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
