package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A filled shape kept by a GoogleMap; nothing is drawn.
 */
public final class Polygon {

    private final List<Polygon> _polygonsOnMap;
    private final List<LatLng> _points;
    private boolean _visible = true;

    /**
     * Made by GoogleMap.addPolygon; polygonsOnMap is that map's own list of polygons.
     */
    public Polygon(PolygonOptions options, List<Polygon> polygonsOnMap) {
        _polygonsOnMap = polygonsOnMap;
        // Fill colour, stroke colour and stroke width are dropped here; the real Polygon returns
        // them from getters.
        _points = new ArrayList<LatLng>(options._points);
    }

    /**
     * Takes the polygon off its map.
     */
    public void remove() {
        _polygonsOnMap.remove(this);
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(_points);
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

    public boolean isVisible() {
        return _visible;
    }
}
