package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * What a marker is made from; a null icon means the default marker image.
 */
public final class MarkerOptions {

    LatLng _position;
    String _title;
    String _snippet;
    BitmapDescriptor _icon;
    float _anchorU = 0.5f;
    float _anchorV = 1.0f;
    boolean _visible = true;
    boolean _flat;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        _anchorU = u;
        _anchorV = v;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        _visible = visible;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        _flat = flat;
        return this;
    }
}
