package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 */
public final class PolygonOptions {

    final List<LatLng> _points = new ArrayList<LatLng>();
    int _fillColor = 0x00000000;
    int _strokeColor = 0xff000000;
    float _strokeWidth = 10f;

    public PolygonOptions add(LatLng point) {
        _points.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            _points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        _fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        _strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        _strokeWidth = width;
        return this;
    }
}
