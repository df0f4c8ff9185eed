/*
 * Turns a bay check response into the bay's position, its parking time zone, the minutes
 * remaining, the payment and selection flags, a region outline and a list of alternative
 * positions. The no-argument constructor is used when parsing through onParse. The other
 * constructor sets fields directly; it leaves minutes remaining at 0 and both location lists
 * empty. The required keys come early in the parse, so a missing one leaves every later field at
 * its Java default.
 */
package com.syderia.model.web;

import com.syderia.model.SyderiaTimeZone;
import com.syderia.model.Region;
import com.syderia.model.web.entities.JsonLocation;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckBayJsonResult extends JsonResult<CheckBayJsonResult> {

    private LatLng _bayLocation;
    private SyderiaTimeZone _bayParkingTimeZone;
    private int _bayTimeRemainingInMinutes;
    private boolean _canAcceptPayment;
    /**
     * Filled only by onParse. It stays empty when RegionLocations is null, absent or empty.
     */
    private List<LatLng> _regionLocations = new ArrayList<LatLng>();
    /**
     * Built only from a non-empty region list and given an empty name. Otherwise it is null,
     * unless the second constructor set it.
     */
    private Region _region;
    private boolean _isMetered;
    private List<LatLng> _alternativeLocations = new ArrayList<LatLng>();
    private String _uniqueName;
    private boolean _canSelectPaymentMethod;
    private boolean _canSelectSyderiaAccount;

    public CheckBayJsonResult() {
    }

    public CheckBayJsonResult(LatLng bayLocation, SyderiaTimeZone bayTimeZone, boolean canAcceptPayment, Region region, boolean isMetered, String uniqueName, boolean canSelectPaymentMethod, boolean canSelectSyderiaAccount) {
        _bayLocation = bayLocation;
        _bayParkingTimeZone = bayTimeZone;
        _canAcceptPayment = canAcceptPayment;
        _region = region;
        _isMetered = isMetered;
        _uniqueName = uniqueName;
        _canSelectPaymentMethod = canSelectPaymentMethod;
        _canSelectSyderiaAccount = canSelectSyderiaAccount;
    }

    @Override
    protected void onParse() {
        super.onParse();

        try {
            if (!getJson().isNull("BayLocation")) {
                // BayLocation is optional; when it is null or absent, _bayLocation stays null.
                JsonLocation bayLocation = new JsonLocation(getJson().getJSONObject("BayLocation"));
                _bayLocation = new LatLng(bayLocation.getLatitude(), bayLocation.getLongitude());
            }

            // BayParkingTimeZone, BayTimeRemainingInMinutes and CanAcceptPayment are required. If
            // any is missing, the JSONException skips every later field, and both selection flags
            // then stay false instead of taking their true default.
            _bayParkingTimeZone = new SyderiaTimeZone(getJson().getJSONObject("BayParkingTimeZone"));
            _bayTimeRemainingInMinutes = getJson().getInt("BayTimeRemainingInMinutes");
            _canAcceptPayment = getJson().getBoolean("CanAcceptPayment");

            if (!getJson().isNull("RegionLocations")) {
                JSONArray regionLocationArray = getJson().getJSONArray("RegionLocations");
                if (regionLocationArray != null && regionLocationArray.length() > 0) {
                    for (int regionLocationIndex = 0; regionLocationIndex < regionLocationArray.length(); regionLocationIndex++) {
                        // Each element needs Latitude and Longitude. If one is missing, a
                        // JSONException ends the parse, keeping the points read so far and
                        // building no Region.
                        JSONObject regionLocationJson = (JSONObject) regionLocationArray.get(regionLocationIndex);
                        _regionLocations.add(new LatLng(regionLocationJson.getDouble("Latitude"),
                                regionLocationJson.getDouble("Longitude")));
                    }
                    // Created after the loop so that the region holds every parsed vertex.
                    _region = new Region("", _regionLocations);
                }
            }

            // Parsed the same way as RegionLocations, but no Region is built from these points.
            if (!getJson().isNull("AlternativeLocations")) {
                JSONArray alternativeLocationArray = getJson().getJSONArray("AlternativeLocations");
                if (alternativeLocationArray != null && alternativeLocationArray.length() > 0) {
                    for (int alternativeLocationIndex = 0; alternativeLocationIndex < alternativeLocationArray.length(); alternativeLocationIndex++) {
                        JSONObject alternativeLocationJson = (JSONObject) alternativeLocationArray.get(alternativeLocationIndex);
                        _alternativeLocations.add(new LatLng(alternativeLocationJson.getDouble("Latitude"),
                                alternativeLocationJson.getDouble("Longitude")));
                    }
                }
            }

            _isMetered = fromJsonBoolean(getJson().optString("IsMetered"));

            _uniqueName = fromJsonString(getJson().optString("UniqueName"));
            // A null or absent flag means selection is allowed, so only an explicit value from the
            // response can turn it off.
            if(getJson().isNull("CanSelectPaymentMethod")){
            	_canSelectPaymentMethod = true;
            }else{
            	_canSelectPaymentMethod = fromJsonBoolean(getJson().optString("CanSelectPaymentMethod"));	
            }
            if(getJson().isNull("CanSelectSyderiaAccount")){
            	_canSelectSyderiaAccount = true;
            }else{
            	_canSelectSyderiaAccount = fromJsonBoolean(getJson().optString("CanSelectSyderiaAccount"));	
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LatLng getBayLocation() {
        return _bayLocation;
    }

    public SyderiaTimeZone getBayParkingTimeZone() {
        return _bayParkingTimeZone;
    }

    public int getBayTimeRemainingInMinutes() {
        return _bayTimeRemainingInMinutes;
    }

    public boolean getCanAcceptPayment() {
        return _canAcceptPayment;
    }

    public List<LatLng> getRegionLocations() {
        return _regionLocations;
    }

    public Region getRegion() {
        return _region;
    }

    public boolean getIsMetered() {
        return _isMetered;
    }

    public List<LatLng> getAlternativeLocations() {
        return _alternativeLocations;
    }

    public String getUniqueName() {
        return _uniqueName;
    }

    public boolean getCanSelectPaymentMethod() {
        return _canSelectPaymentMethod;
    }

    public boolean getCanSelectSyderiaAccount() {
        return _canSelectSyderiaAccount;
    }
}
