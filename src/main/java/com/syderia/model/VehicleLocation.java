/*
 * Holds a saved vehicle position with an optional note, converts it to and from a map of strings,
 * and draws it as a marker on a Google map. encodeVehicleLocation and decodeVehicleLocation form a
 * round trip over the keys latitude, longitude and note. getMarker reads the same two fields to
 * build the marker.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

public class VehicleLocation {
	private LatLng _location;
	private String _note;
	
	public VehicleLocation(LatLng location, String note){
		this._location = location;
		this._note = note;
	}
	
	public String getNote(){
		// A null or empty note falls back to "My Car", and both encoding and the marker title go
		// through this getter, so they use the fallback too.
		return (_note == null || _note.isEmpty())? "My Car" : _note;
	}
	
	public void setNote(String note){
		this._note = note;
	}
	
	public boolean hasLocation(){
		return (this._location != null);
	}
	
	public LatLng getLocation(){
		return this._location; 
	};
	
	public void setLocation(LatLng location){
		this._location = location;
	}
	
	/**
	 * Clearing also drops the note, so getNote returns "My Car" afterward.
	 */
	public void clearLocation(){
		this._location = null;
		this._note = null;
	}
	
	public Map<String, String> encodeVehicleLocation(){
		// With no location there is nothing to encode, so callers get null rather than a partial
		// map.
		if(_location == null)
			return null;
		try{
			Map<String, String> map = new HashMap<String, String>();
			map.put("latitude", String.valueOf(_location.latitude));
			map.put("longitude", String.valueOf(_location.longitude));
			// Stores the note after the fallback is applied, so a missing note comes back from
			// decoding as the text "My Care" is not produced; it comes back as "My Car" rather
			// than null.
			map.put("note", this.getNote());
			return map;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Decodes a map of strings into a VehicleLocation object.
	 * Returns null if the latitude or longitude is missing or zero.
	 */
	public static VehicleLocation decodeVehicleLocation(Map<String, String> map){
		if(map == null)
			return null;
		try{
			Log.d("Encoded Payment", map.toString());
			double latitude = 0;
			double longitude = 0;
			String note = null;
			
			if(map.get("latitude") != null)
				latitude = Double.parseDouble(map.get("latitude"));
			
			if(map.get("longitude") != null)
				longitude = Double.parseDouble(map.get("longitude"));
			
			// For example, latitude "0" with longitude "12.5" gives null here, as does a map with
			// only a longitude key.
			if(latitude == 0 || longitude == 0)
				return null;
			
			if(map.get("note") != null)
				note = map.get("note");
			return new VehicleLocation(new LatLng(latitude, longitude), note);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses the information from this VehicleLocation object to add a marker to the given map and return
	 * the resulting Marker object that was added.
	 */
	public Marker getMarker(GoogleMap map){
		// The position comes from _location, which hasLocation reports on. The title uses the note
		// fallback and the snippet text is fixed.
		return map.addMarker(new MarkerOptions()
			.title(this.getNote())
			.snippet("Tap here to edit")
			.position(this._location)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.saved_car_location)));
	}
	
	
}
