package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps class of this name, which needs Google Play services on a phone.
 * The map's camera: the point at the centre of the map view and the zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    /**
     * Only target and zoom here, while the real CameraPosition also carries tilt and bearing.
     */
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng _target;
        private float _zoom;

        public Builder target(LatLng target) {
            _target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            if (_target == null)
                throw new NullPointerException("camera target must not be null");
            return new CameraPosition(_target, _zoom);
        }
    }
}
