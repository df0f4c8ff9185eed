/*
 * Extends a sign parking location with a polygon outline parsed from the JSON array Polygon. The
 * constructor collects the vertices. addToMap draws the polygon once, after the base class has
 * added its own part. removeFromMap and setVisible keep the polygon in step with the base class.
 * The polygon is filled with the stroke colour at reduced alpha.
 */
package com.syderia.model;

import android.graphics.Color;

import com.syderia.model.web.entities.JsonLocation;
import com.syderia.viewcontrollers.BaseFragmentActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZonePublicParkingLocation extends SignPublicParkingLocation {
	
	private static final String TAG = "ZonePublicParkingLocation";
	
	private Polygon _polygon;
	/**
	 * Left empty when Polygon is null or absent. If parsing fails partway, it keeps the vertices
	 * read before the failure.
	 */
	private final List<LatLng> _polygonLocations = new ArrayList<LatLng>();
	
	public ZonePublicParkingLocation(JSONObject json) {
		super(json);
		
		try {
			if (!json.isNull("Polygon")){
				JSONArray jsonArray = json.getJSONArray("Polygon");
				
				for(int polygonIndex = 0; polygonIndex < jsonArray.length(); polygonIndex++) {
					JsonLocation location = new JsonLocation((JSONObject)jsonArray.get(polygonIndex));
					_polygonLocations.add(new LatLng(location.getLatitude(), location.getLongitude()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public MapObject addToMap(GoogleMap map) {
		super.addToMap(map);
		
		// Draws only when there are vertices, and only once, so a second addToMap call keeps the
		// existing polygon.
		if (_polygon == null && !_polygonLocations.isEmpty())
        	_polygon = createPolygon();
        
		return this;
	}
	
	public List<LatLng> getPolygonLocations() {
		return _polygonLocations;
	}
	
	private Polygon createPolygon(){
		PolygonOptions options = new PolygonOptions()
			.addAll(_polygonLocations)
			.fillColor(getTransparentColor())
			.strokeColor(getColor())
			.strokeWidth(BaseFragmentActivity.convertDpToPixels(2));
		
		return _map.addPolygon(options);
	}
	
	@Override
	public void removeFromMap() {
		super.removeFromMap();
		
		if(_polygon != null){
			_polygon.remove();
			// Reset to null so that a later addToMap draws a fresh polygon.
			_polygon = null;
		}
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		if(_polygon != null) {
			_polygon.setVisible(visible);
		}
	}
	
	public int getTransparentColor() {
		// Alpha 76 out of 255 is about 30% opacity, over the same red, green and blue as getColor.
		return Color.argb(76, Color.red(getColor()), Color.green(getColor()), Color.blue(getColor()));
	}
	
	public int getColor() {
		return Color.rgb(0, 0, 204);
	}
	
}
