/*
 * Offers only three of the real factory's methods, with no zoomIn, zoomBy, scrollBy or newLatLng.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    /**
     * Centres the bounds in a width x height view and takes the largest zoom at which they fit
     * inside it less padding on every side (Web Mercator, 256 px tiles). A single point gets the
     * maximum zoom.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // World coordinates at zoom 0, where the whole world is one tile.
        double size = Projection.Tile_Size;
        double west = Projection.worldX(bounds.southwest.longitude, size);
        double east = Projection.worldX(bounds.northeast.longitude, size);
        if (east < west)
            east += size; // the bounds cross the 180th meridian
        double north = Projection.worldY(bounds.northeast.latitude, size);
        double south = Projection.worldY(bounds.southwest.latitude, size);

        LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2, size);

        double fitWidth = Math.max(1, width - 2 * padding);
        double fitHeight = Math.max(1, height - 2 * padding);
        double zoom = GoogleMap.Max_Zoom;
        if (east > west)
            zoom = Math.min(zoom, Math.log(fitWidth / (east - west)) / Math.log(2));
        if (south > north)
            zoom = Math.min(zoom, Math.log(fitHeight / (south - north)) / Math.log(2));

        return new CameraUpdate(new CameraPosition.Builder().target(centre).zoom((float) zoom).build());
    }
}
