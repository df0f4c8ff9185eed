package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * The part of the world the map view shows.
 */
public final class VisibleRegion {

    /**
     * The real class adds corners.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
