/*
 * Parses a page of public parking locations, an optional City and the paging info. The
 * MarkerTypeId of each location decides which PublicParkingLocation subclass is built, and the
 * results are kept in response order. Callers read all three through the getters after parsing.
 */
package com.syderia.model.web;

import com.syderia.model.BlockFacePublicParkingLocation;
import com.syderia.model.City;
import com.syderia.model.ClassicPublicParkingLocation;
import com.syderia.model.PublicParkingLocation;
import com.syderia.model.PublicParkingLocation.MarkerType;
import com.syderia.model.SignPublicParkingLocation;
import com.syderia.model.ZonePublicParkingLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicParkingLocationsJsonResult extends JsonResult<GetPublicParkingLocationsJsonResult> {
    private City _city;
    private ArrayList<PublicParkingLocation> _publicParkingLocations = new ArrayList<PublicParkingLocation>();
    // Paging Info
    private PagingInfo _pagingInfo;

    @Override
    protected void onParse() {
        super.onParse();

        try {
        	if (!getJson().isNull("City")) {
        		_city = new City(getJson().getJSONObject("City"));
        	}

            // PublicParkingLocations is required. If it is absent, no locations are added and
            // PagingInfo is never read.
            JSONArray publicParkingLocations = getJson().getJSONArray("PublicParkingLocations");

            if(publicParkingLocations != null && publicParkingLocations.length() > 0) {
                for(int i = 0; i < publicParkingLocations.length(); i++) {
                	JSONObject location = publicParkingLocations.getJSONObject(i);
                	
                	MarkerType markerType;
	                // A null or absent MarkerTypeId is treated as Classic.
	                if (location.isNull("MarkerTypeId")) {
	                	markerType = MarkerType.Classic;
	                } else {
	                	markerType = MarkerType.getMarkerTypeById(location.getString("MarkerTypeId"));
	                }
	                
	                if(!_publicParkingLocations.contains(location)) {
	                	// Sign, BlockFace and Zone each get their own class. Any other marker
	                	// type, including Classic, falls through to ClassicPublicParkingLocation.
	                	if (markerType == MarkerType.Sign) {
	                		_publicParkingLocations.add(new SignPublicParkingLocation(location));
	                	} else if (markerType == MarkerType.BlockFace) {
	                		_publicParkingLocations.add(new BlockFacePublicParkingLocation(location));
	                	} else if (markerType == MarkerType.Zone) {
	                		_publicParkingLocations.add(new ZonePublicParkingLocation(location));
	                	} else {
	                		_publicParkingLocations.add(new ClassicPublicParkingLocation(location));
	                	}
	                }
                }
            }
            
            // PagingInfo is parsed last, so a JSONException while reading any location, or a
            // missing PagingInfo key, leaves getPagingInfo returning null.
            _pagingInfo = new PagingInfo(getJson().getJSONObject("PagingInfo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public City getCity() {
    	return _city;
    }
    
    public ArrayList<PublicParkingLocation> getPublicParkingLocations() {
    	return _publicParkingLocations;
    }
    
    public PagingInfo getPagingInfo() {
    	return _pagingInfo;
    }
}
