/*
 * Reads a latitude and longitude from a JSON object; if a key is missing or not numeric, the
 * exception is swallowed and that coordinate and any after it stay 0.0.
 */
package com.syderia.model.web.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonLocation {

	private double _latitude;
	private double _longitude;

	public JsonLocation(JSONObject json) {
		try {
			_latitude = json.getDouble("Latitude");
			_longitude = json.getDouble("Longitude");
		} catch (JSONException e) {
		}
	}

	public double getLatitude() { return _latitude; }
	public double getLongitude() { return _longitude; }
}
