package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * Maps points to pixels of the map view and back for the camera at the time it was made: Web
 * Mercator with 256 px tiles, so the world is 256 x 2^zoom px wide, with the camera target at the
 * centre of the view.
 */
public final class Projection {

    /**
     * Used as pixels here, while the real map's world is about 256 dp wide at zoom 0, so positions
     * differ on screens whose density isn't 1.
     */
    static final double Tile_Size = 256;
    private static final double Max_Latitude = 85.05112878;

    private final CameraPosition _camera;
    private final int _width;
    private final int _height;

    Projection(CameraPosition camera, int width, int height) {
        _camera = camera;
        _width = width;
        _height = height;
    }

    /**
     * The pixel of the map view at which the point shows, from the view's top left; it may lie
     * outside the view.
     */
    public Point toScreenLocation(LatLng location) {
        // Bearing and tilt are ignored here, as CameraPosition carries neither, while the real
        // Projection allows for both.
        double size = worldSize(_camera.zoom);
        double dx = worldX(location.longitude, size) - worldX(_camera.target.longitude, size);
        // Of the copies of the world side by side, the one nearest the camera is shown.
        if (dx > size / 2)
            dx -= size;
        else if (dx < -size / 2)
            dx += size;
        double dy = worldY(location.latitude, size) - worldY(_camera.target.latitude, size);
        return new Point((int) Math.round(_width / 2.0 + dx), (int) Math.round(_height / 2.0 + dy));
    }

    /**
     * The points at the view's bottom left and top right corners.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(0, _height);
        LatLng northeast = fromScreenLocation(_width, 0);
        if (_width >= worldSize(_camera.zoom)) {
            // The view shows every longitude.
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, Math.nextDown(180.0));
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * Private and taking pixel doubles here, while the real Projection has a public
     * fromScreenLocation(Point).
     */
    private LatLng fromScreenLocation(double x, double y) {
        double size = worldSize(_camera.zoom);
        double worldX = worldX(_camera.target.longitude, size) + x - _width / 2.0;
        double worldY = worldY(_camera.target.latitude, size) + y - _height / 2.0;
        return fromWorld(worldX, Math.max(0, Math.min(size, worldY)), size);
    }

    static double worldSize(float zoom) {
        return Tile_Size * Math.pow(2, zoom);
    }

    /**
     * Pixels from the 180th meridian, in a world size px wide.
     */
    static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    /**
     * Pixels from the top of the Mercator world (latitude 85.05°N), in a world size px high.
     */
    static double worldY(double latitude, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-Max_Latitude, Math.min(Max_Latitude, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static LatLng fromWorld(double x, double y, double size) {
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }
}
