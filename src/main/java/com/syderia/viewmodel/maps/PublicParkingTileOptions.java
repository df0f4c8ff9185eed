/*
 * Fluent settings for one location's tile overlay: each setter stores a value and returns this so
 * calls chain. The manager builds one per location and hands it to a controller, which reads the
 * tile size, manifest, location, icon, flat flag and anchors from it.
 */
package com.syderia.viewmodel.maps;

import com.syderia.model.PublicParkingLocation;
import com.google.android.gms.maps.model.BitmapDescriptor;

public class PublicParkingTileOptions {

	/**
	 * Tile size in pixels, passed to each level's UrlTileProvider.
	 */
	private int _width = 256;
	private int _height = 256;
	private boolean _useSecureProtocol = false;
	private String _tileManifest;
	private PublicParkingLocation _location;
	private boolean _visible = true;
	private boolean _visibleRadioGroup;
	private BitmapDescriptor _icon;
	private boolean _markerFlat = false;
	/**
	 * Anchor as fractions of the icon's width and height; 0.5, 0.5 puts the icon's centre on the
	 * location.
	 */
	private float _uAnchor = 0.5f;
	private float _vAnchor = 0.5f;

	public int getWidth() {
		return _width;
	}

	public PublicParkingTileOptions width(int w) {
		_width = w;
		return this;
	}

	public int getHeight() {
		return _height;
	}

	public PublicParkingTileOptions height(int h) {
		_height = h;
		return this;
	}

	public boolean getUseSecureProtocol() {
		return _useSecureProtocol;
	}

	public PublicParkingTileOptions useSecureProtocol(boolean useSecure) {
		_useSecureProtocol = useSecure;
		return this;
	}

	public String getTileManifest() {
		return _tileManifest;
	}

	public PublicParkingTileOptions tileManifest(String tileManifest) {
		_tileManifest = tileManifest;
		return this;
	}
	
	public PublicParkingLocation getLocation() {
		return _location;
	}
	
	public PublicParkingTileOptions location(PublicParkingLocation location) {
		_location = location;
		return this;
	}
	
	public boolean isVisible() {
		return _visible;
	}
	
	public PublicParkingTileOptions visible(boolean visible) {
		_visible = visible;
		return this;
	}
	
	public PublicParkingTileOptions visibleRadioGroup(boolean visible) {
		_visibleRadioGroup = visible;
		return this;
	}
	
	public boolean isVisibleRadioGroup() {
		return _visibleRadioGroup;
	}
	
	public PublicParkingTileOptions icon(BitmapDescriptor icon) {
		_icon = icon;
		return this;
	}
	
	public BitmapDescriptor getIcon() {
		return _icon;
	}
	
	public PublicParkingTileOptions markerFlat(boolean flat) {
		_markerFlat = flat;
		return this;
	}
	
	public boolean getMarkerFlat() {
		return _markerFlat;
	}
	
	/**
	 * Sets both anchor fractions together; for example, 0.5, 1.0 puts the bottom centre of the
	 * icon on the location.
	 */
	public PublicParkingTileOptions markerAnchor(float u, float v) {
		_uAnchor = u;
		_vAnchor = v;
		return this;
	}

	public float getUAnchor() {
		return _uAnchor;
	}

	public float getVAnchor() {
		return _vAnchor;
	}
}
