package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A latitude/longitude rectangle; when southwest.longitude > northeast.longitude it crosses the
 * 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here; the real constructor throws IllegalArgumentException when the south latitude
     * exceeds the north.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean latitudeInside = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        boolean longitudeInside;
        if (southwest.longitude <= northeast.longitude)
            longitudeInside = southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
        else
            longitudeInside = southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        return latitudeInside && longitudeInside;
    }

    /**
     * Grows the smallest rectangle that holds every included point.
     */
    public static final class Builder {

        private double _south = Double.POSITIVE_INFINITY;
        private double _north = Double.NEGATIVE_INFINITY;
        private double _west = Double.POSITIVE_INFINITY;
        private double _east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            // Plain min and max never give bounds across the 180th meridian here; the real Builder
            // can.
            _west = Math.min(_west, point.longitude);
            _east = Math.max(_east, point.longitude);
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (_south > _north)
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
