package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * A marker kept by a GoogleMap. At most one marker of a map shows its info window at a time.
 */
public final class Marker {

    private final List<Marker> _markersOnMap;
    /**
     * Fixed here, while the real Marker changes position, title and snippet through its setters.
     */
    private final LatLng _position;
    private final String _title;
    private final String _snippet;
    private final BitmapDescriptor _icon;
    private final float _anchorU;
    private final float _anchorV;
    private final boolean _flat;
    private boolean _visible;
    private boolean _infoWindowShown;

    /**
     * Made by GoogleMap.addMarker; markersOnMap is that map's own list of markers.
     */
    public Marker(MarkerOptions options, List<Marker> markersOnMap) {
        _markersOnMap = markersOnMap;
        _position = options._position;
        _title = options._title;
        _snippet = options._snippet;
        _icon = options._icon;
        _anchorU = options._anchorU;
        _anchorV = options._anchorV;
        _flat = options._flat;
        _visible = options._visible;
    }

    /**
     * Takes the marker off its map.
     */
    public void remove() {
        _infoWindowShown = false;
        _markersOnMap.remove(this);
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    /**
     * The image the marker was given (not part of the real API; lets a test see it). Null means
     * the default marker image.
     */
    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
        if (!visible)
            _infoWindowShown = false;
    }

    public boolean isVisible() {
        return _visible;
    }

    /**
     * Shows this marker's info window, and hides any other on the same map, if the marker is on
     * its map and visible.
     */
    public void showInfoWindow() {
        if (_visible && _markersOnMap.contains(this)) {
            for (Marker marker : _markersOnMap) {
                marker._infoWindowShown = false;
            }
            _infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        _infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return _infoWindowShown;
    }
}
