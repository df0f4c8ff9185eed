/*
 * Every camera notification waits on the main looper in a shared Handler. A test must therefore
 * idle that looper before an animation's onFinish or the camera-change listener runs, even though
 * the position itself has already changed.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * Keeps what is added to the map, its camera, settings and listeners; no map or tiles are drawn.
 * Camera moves take effect at once; the camera-change listener and an animation's onFinish are
 * called afterwards on the main looper, as on a phone: an animation's onFinish first, then the
 * camera-change listener for the same move. getMarkers, getPolygons, getPolylines,
 * getTileOverlays, clickMarker and clickInfoWindow are not part of the real API: they let a test
 * read the map and tap it as a user would.
 */
public final class GoogleMap {

    static final float Max_Zoom = 21f;
    private static final float Min_Zoom = 2f;

    private final SupportMapFragment _fragment;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<Marker>();
    private final List<Polygon> _polygons = new ArrayList<Polygon>();
    private final List<Polyline> _polylines = new ArrayList<Polyline>();
    private final List<TileOverlay> _tileOverlays = new ArrayList<TileOverlay>();
    private CameraPosition _cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(Min_Zoom).build();
    private final Runnable _cameraChange = new Runnable() {
        @Override
        public void run() {
            if (_onCameraChangeListener != null)
                _onCameraChangeListener.onCameraChange(_cameraPosition);
        }
    };
    private OnInfoWindowClickListener _onInfoWindowClickListener;
    private OnMarkerClickListener _onMarkerClickListener;
    private OnMyLocationButtonClickListener _onMyLocationButtonClickListener;
    private OnCameraChangeListener _onCameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        _fragment = fragment;
    }

    public interface OnMarkerClickListener {
        /**
         * Returns true to skip the default behaviour (camera to the marker, info window shown).
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    /**
     * Stored but never called, since this map has no my-location button; the real map calls it
     * when that button is tapped.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        _onMyLocationButtonClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _onCameraChangeListener = listener;
    }

    /**
     * Does nothing here. The real map shows the my-location dot and button, and throws
     * SecurityException without a location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    /**
     * Always 21 here, whereas the real maximum depends on the map type and on the place shown.
     */
    public float getMaxZoomLevel() {
        return Max_Zoom;
    }

    /**
     * The zoom is kept between the minimum (2) and maximum (21) levels.
     */
    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update, callback);
    }

    /**
     * onCancel is never called here. On the real map, a new camera move interrupts a running
     * animation and calls its onCancel.
     */
    private void moveCamera(CameraUpdate update, final CancelableCallback callback) {
        float zoom = Math.max(Min_Zoom, Math.min(Max_Zoom, update._cameraPosition.zoom));
        // Only target and zoom are kept, so an update's bearing and tilt are dropped, unlike on
        // the real map.
        _cameraPosition = new CameraPosition.Builder().target(update._cameraPosition.target).zoom(zoom).build();

        // An animation's onFinish comes before the camera-change call for its move.
        if (callback != null) {
            _handler.removeCallbacks(_cameraChange);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
        // Several moves before the looper runs give one call, with the last position.
        if (!_handler.hasCallbacks(_cameraChange))
            _handler.post(_cameraChange);
    }

    /**
     * For the camera as it is now and the map view's size (the screen's while the view has no
     * size yet).
     */
    public Projection getProjection() {
        View view = _fragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new Projection(_cameraPosition, width, height);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, _markers);
        _markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, _polygons);
        _polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, _polylines);
        _polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        _tileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Takes every marker, polygon, polyline and tile overlay off the map.
     */
    public void clear() {
        for (Marker marker : _markers) {
            marker.hideInfoWindow();
        }
        _markers.clear();
        _polygons.clear();
        _polylines.clear();
        _tileOverlays.clear();
    }

    /**
     * The markers on the map, in the order added (not part of the real API).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(_markers));
    }

    /**
     * The polygons on the map, in the order added (not part of the real API).
     */
    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<Polygon>(_polygons));
    }

    /**
     * The polylines on the map, in the order added (not part of the real API).
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(_polylines));
    }

    /**
     * The tile overlays on the map, in the order added (not part of the real API).
     */
    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<TileOverlay>(_tileOverlays));
    }

    /**
     * What a user's tap on a marker does (not part of the real API): the marker-click listener is
     * called, and unless it returns true the camera moves to the marker and its info window shows.
     * Throws IllegalStateException if the marker is not shown on this map.
     */
    public void clickMarker(Marker marker) {
        if (!_markers.contains(marker) || !marker.isVisible())
            throw new IllegalStateException("the marker is not shown on this map");
        if (_onMarkerClickListener != null && _onMarkerClickListener.onMarkerClick(marker))
            return;
        animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), _cameraPosition.zoom));
        marker.showInfoWindow();
    }

    /**
     * What a user's tap on a marker's info window does (not part of the real API): the
     * info-window-click listener is called. Throws IllegalStateException if the window is not
     * shown.
     */
    public void clickInfoWindow(Marker marker) {
        if (!_markers.contains(marker) || !marker.isInfoWindowShown())
            throw new IllegalStateException("the marker's info window is not shown");
        if (_onInfoWindowClickListener != null)
            _onInfoWindowClickListener.onInfoWindowClick(marker);
    }
}
