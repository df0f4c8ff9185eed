package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A line kept by a GoogleMap; nothing is drawn.
 */
public final class Polyline {

    private final List<Polyline> _polylinesOnMap;
    private final List<LatLng> _points;
    private final int _color;
    /**
     * Kept but never returned here; the real Polyline has getWidth.
     */
    private final float _width;
    private boolean _visible = true;

    /**
     * Made by GoogleMap.addPolyline; polylinesOnMap is that map's own list of polylines.
     */
    public Polyline(PolylineOptions options, List<Polyline> polylinesOnMap) {
        _polylinesOnMap = polylinesOnMap;
        _points = new ArrayList<LatLng>(options._points);
        _color = options._color;
        _width = options._width;
    }

    /**
     * Takes the polyline off its map.
     */
    public void remove() {
        _polylinesOnMap.remove(this);
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(_points);
    }

    public int getColor() {
        return _color;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

    public boolean isVisible() {
        return _visible;
    }
}
