package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 */
public final class PolylineOptions {

    final List<LatLng> _points = new ArrayList<LatLng>();
    int _color = 0xff000000;
    float _width = 10f;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        _color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        _width = width;
        return this;
    }
}
