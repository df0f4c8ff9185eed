/*
 * Base for items drawn on a GoogleMap through a Marker. Subclasses place themselves with addToMap,
 * which returns a MapObject, take themselves off with removeFromMap, and toggle visibility.
 * getMarker exposes the marker they keep.
 */
package com.syderia.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public abstract class MapObject 
{
	//region Variables
	protected GoogleMap _map;
	protected Marker _marker;
	//endregion

	//region Getters
	public Marker getMarker() 
	{
		return _marker;
	}
	//endregion

	//region Methods
	public abstract MapObject addToMap(GoogleMap map);
	public abstract void removeFromMap();
	//endregion

	public abstract void setVisible(boolean visible);
}
