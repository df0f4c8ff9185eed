/*
 * Models a user's parking permit: its prefix and number, vehicle, bay name, bay details, expiry
 * and cancelled state. Objects come from the constructors, from server JSON, or from decodePermit.
 * setExtendedDetails later fills in the expiry and cancellation from a server reply. encodePermit
 * and decodePermit turn a permit into a flat string map and back using shared key names, with
 * region points stored as micro-degree integers. The countdown helpers measure the time to expiry
 * against the device clock.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.model.web.GetPermitJsonResult;
import com.syderia.model.web.JsonResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Parking Permit held by a user
 */
public class Permit {

    private int _prefix;
    public int getPrefix() {
        return _prefix;
    }

    private String _permitNumber;
    public String getPermitNumber() {
        return _permitNumber;
    }

    private String _bayName;
    public String getBayName() {
        return _bayName;
    }
    public void setBayName(String bayName) {
        this._bayName = bayName;
    }

    private Date _expiresOn;
    public Date getExpiresOn() {
        return _expiresOn;
    }

    private boolean _isCancelled;
    public boolean getIsCancelled() {
        return _isCancelled;
    }

    private Vehicle _vehicle;
    public Vehicle getVehicle() {
        return _vehicle;
    }
    public void setVehicle(Vehicle vehicle) {
        _vehicle = vehicle;
    }

    /**
     * Null unless set by a constructor or the setter. getParkType and the bay keys in encodePermit
     * depend on it.
     */
    private CheckBayJsonResult _bayDetails;
    public CheckBayJsonResult getBayDetails() {
        return _bayDetails;
    }
    public void setBayDetails(CheckBayJsonResult bayDetails) {
        _bayDetails = bayDetails;
    }

    /**
     * Requires bay details to be set. A region means a zone; otherwise the result is a single
     * space.
     */
    public String getParkType(boolean firstLetterCapitalised) {
        if (_bayDetails.getRegion() == null) {
            return firstLetterCapitalised
                    ? "Space"
                    : "space";
        } else {
            return firstLetterCapitalised
                    ? "Zone"
                    : "zone";
        }
    }

    /**
     * Constructs a new Permit
     */
    public Permit(int prefix, String permitNumber) {
        _prefix = prefix;
        _permitNumber = permitNumber;
    }

    /**
     * A null object leaves prefix 0 and number null. A missing PermitPrefix throws before the
     * number is read, so both stay unset. The number is upper-cased on the way in.
     */
    public Permit(JSONObject permit) {

        if (permit != null) {
            try {
                this._prefix = permit.getInt("PermitPrefix");
                this._permitNumber = permit.getString("PermitNumber").toUpperCase();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves prefix 0, which toString treats as no prefix.
     */
    public Permit(String permitNumber) {
        _permitNumber = permitNumber;
    }

    public Permit(int prefix, String permitNumber, boolean isCancelled, Vehicle vehicle, String bayName, CheckBayJsonResult bayDetails, Date expiresOn) {
        _prefix = prefix;
        _permitNumber = permitNumber;

        _bayName = bayName;
        _vehicle = vehicle;
        _expiresOn = expiresOn;
        _isCancelled = isCancelled;
        _bayDetails = bayDetails;
    }

    /**
     * ExpiresOn is read before Cancelled. A missing Cancelled key therefore keeps the new expiry,
     * while the cancelled flag stays unchanged.
     */
    public void setExtendedDetails(GetPermitJsonResult permitDetails) {
        if (permitDetails != null) {
            try {
                JSONObject permit = permitDetails.getPermitDetails();
                if (permit != null) {
                    Log.d("Permit Details", permit.toString());

                    _expiresOn = JsonResult.fromLocalJsonDate(permit.optString("ExpiresOn"));
                    _isCancelled = permit.getBoolean("Cancelled");
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A null expiry returns 0, the same as a permit expiring right now. After expiry the value
     * goes negative: for example, 90 seconds past is -1.5, which ceil makes -1.
     */
    public int getMinutesUntilExpiry() {

        Date now = new Date();

        if (this._expiresOn != null) {
            // calculate minutes until permit expiry

            long diff = this._expiresOn.getTime() - now.getTime();
            // diff is now the difference in milliseconds, convert to minutes
            double minutes = ((double) diff) / 1000 / 60;

            // return the next highest whole number.
            // this means 5.6 minutes is 6 minutes left.
            // this also means 0.2 minutes until expiry is 1 minute until expiry.
            return (int) Math.ceil(minutes);
        }
        return 0;
    }

    /**
     * Same rules as the minutes version: a null expiry gives 0, and 2.3 seconds left gives 3.
     */
    public int getSecondsUntilExpiry() {

        Date now = new Date();

        if (this._expiresOn != null) {
            // calculate seconds until permit expiry

            long diff = this._expiresOn.getTime() - now.getTime();
            // diff is now the difference in milliseconds, convert to seconds
            double seconds = ((double) diff) / 1000;

            // return the next highest whole number.
            return (int) Math.ceil(seconds);
        }
        return 0;
    }

    /**
     * Flattens the permit into string pairs that decodePermit reads back under the same keys. The
     * vehicle and expiry must be non-null. Otherwise the exception is caught and null is returned.
     */
    public Map<String, String> encodePermit() {

        try {
            Map<String, String> encodedPermit = new HashMap<String, String>();

            encodedPermit.put("prefix", String.valueOf(this._prefix));
            encodedPermit.put("permitNumber", this._permitNumber);
            encodedPermit.put("vehicle", this._vehicle.getLicensePlate());
            encodedPermit.put("bayName", this._bayName);
            encodedPermit.put("isCancelled", String.valueOf(this._isCancelled));

            if (_bayDetails != null) {

                if (_bayDetails.getBayLocation() != null) {    // not all quotes have bay locations or are zones
                    encodedPermit.put("bayDetails.bayLocation.latitude", String.valueOf(this._bayDetails.getBayLocation().latitude));
                    encodedPermit.put("bayDetails.bayLocation.longitude", String.valueOf(this._bayDetails.getBayLocation().longitude));
                }
                if (_bayDetails.getRegion() != null) {
                    encodedPermit.put("region.points.count", String.valueOf(this._bayDetails.getRegion().getLocations().size()));

                    // Each point becomes rounded micro-degrees followed by a pipe. For example,
                    // -33.8688, 151.2093 becomes -33868800,151209300|, so the string always ends
                    // with a pipe.
                    String points = "";
                    for (int i = 0; i < _bayDetails.getRegion().getLocations().size(); i++) {
                        points = points.concat(Math.round(_bayDetails.getRegion().getLocations().get(i).latitude * 1E6) + "," + Math.round(_bayDetails.getRegion().getLocations().get(i).longitude * 1E6) + "|");
                    }
                    encodedPermit.put("region.points", points);
                }
                if (_bayDetails.getBayParkingTimeZone() != null) {

                    SyderiaTimeZone parkingTimeZone = _bayDetails.getBayParkingTimeZone();

                    encodedPermit.put("ptz.name", parkingTimeZone.getName());
                    encodedPermit.put("ptz.description", parkingTimeZone.getDescription());
                    encodedPermit.put("ptz.requiresPayment", String.valueOf(parkingTimeZone.getRequiresPayment()));
                    encodedPermit.put("ptz.maxOccTime", String.valueOf(parkingTimeZone.getMaximumOccupationTimeInMinutes()));
                    encodedPermit.put("ptz.ptzType", String.valueOf(parkingTimeZone.getParkingTimeZoneType()));
                    encodedPermit.put("ptz.allowAutoPay", String.valueOf(parkingTimeZone.getAllowAutoPay()));
                    encodedPermit.put("ptz.bayType", String.valueOf(parkingTimeZone.getParkingTimeZoneBayType().getIndex()));

                    if (parkingTimeZone.getCharges() != null
                            && parkingTimeZone.getCharges().size() > 0) {

                        SyderiaTimeZoneCharge charge = parkingTimeZone.getCharge();
                        SyderiaTimeZoneCharge feeCharge = parkingTimeZone.getFeeCharge();

                        if (charge != null) {
                            // The currency code written for the main charge is the current user's
                            // local code, not one taken from the charge. This needs a current user
                            // with a balance.
                            encodedPermit.put("charge.currencyCode", User.getCurrentUser().getAccountBalance().getLocalCurrencyCode());
                            encodedPermit.put("charge.chargeValue", String.valueOf(charge.getCharge()));
                            encodedPermit.put("charge.chargeType", String.valueOf(charge.getChargeType().getId()));
                        }

                        if (feeCharge != null) {
                            encodedPermit.put("feeCharge.currencyCode", feeCharge.getCurrencyCode());
                            encodedPermit.put("feeCharge.chargeValue", String.valueOf(feeCharge.getCharge()));
                            encodedPermit.put("feeCharge.chargeType", String.valueOf(feeCharge.getChargeType().getId()));
                        }
                    }
                }
                encodedPermit.put("bayDetails.canAcceptPayment", String.valueOf(this._bayDetails.getCanAcceptPayment()));
                encodedPermit.put("bayDetails.isMetered", String.valueOf(this._bayDetails.getIsMetered()));
                encodedPermit.put("bayDetails.uniqueName", String.valueOf(this._bayDetails.getUniqueName()));
            }
            // Written after the optional bay details. A null expiry throws here, and the whole
            // method returns null.
            encodedPermit.put("expiryTime", String.valueOf(this._expiresOn.getTime()));
            if (_bayDetails != null) {
                encodedPermit.put("bayDetails.canSelectPaymentMethod", String.valueOf(this._bayDetails.getCanSelectPaymentMethod()));
                encodedPermit.put("bayDetails.canSelectSyderiaAccount", String.valueOf(this._bayDetails.getCanSelectSyderiaAccount()));
            }

            return encodedPermit;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the vehicle key is missing or any required value fails to parse. The
     * ptz.maxOccTime, ptz.ptzType and expiryTime keys are all required here.
     */
    public static Permit decodePermit(Map<String, String> encodedPermit) {

        try {

            // A null map throws here, and a missing prefix makes parseInt throw below. Both are
            // caught and return null.
            Log.d("Encoded Permit", encodedPermit.toString());

            // de-construct permit details
            int prefix = Integer.parseInt(encodedPermit.get("prefix"));
            String permitNumber = encodedPermit.get("permitNumber");
            Vehicle vehicle = null;
            if (encodedPermit.get("vehicle") != null) {
                vehicle = new Vehicle(encodedPermit.get("vehicle"));
            } else {
                return null;
            }
            String bayName = encodedPermit.get("bayName");

            boolean isPermitCancelled = Boolean.parseBoolean(encodedPermit.get("isCancelled"));

            // de-construct bay details
            CheckBayJsonResult bayDetails = null;

            double bayLat = 0;
            double bayLng = 0;
            if (encodedPermit.get("bayDetails.bayLocation.latitude") != null
                    && !encodedPermit.get("bayDetails.bayLocation.latitude").isEmpty()) {
                bayLat = Double.parseDouble(encodedPermit.get("bayDetails.bayLocation.latitude"));
                bayLng = Double.parseDouble(encodedPermit.get("bayDetails.bayLocation.longitude"));
            }
            // A latitude of exactly 0 is treated as no location. The longitude key must exist
            // whenever the latitude is present, or parsing throws.
            LatLng bayLocation = bayLat != 0 ? new LatLng(bayLat, bayLng) : null;

            // de-construct the region, if there is one
            Region region = null;

            int regionPoints;
            // The stored count, not the split length, drives the loop. split drops the empty piece
            // after the final pipe, and fewer pieces than the count throws, so the method returns
            // null.
            if (encodedPermit.get("region.points.count") != null) {
                if (Integer.parseInt(encodedPermit.get("region.points.count")) > 0) {
                    regionPoints = Integer.parseInt(encodedPermit.get("region.points.count"));

                    String[] tempPoints = encodedPermit.get("region.points").split("\\|");

                    double potentialLatitude, potentialLongitude;
                    List<LatLng> pointCollection = new ArrayList<LatLng>();

                    // Example: -33868800,151209300 becomes -33.8688, 151.2093. Micro-degree values
                    // up to 180000000 fit in an int.
                    for (int i = 0; i < regionPoints; i++) {
                        String[] parts = tempPoints[i].split("\\,");

                        // convert from micro degrees to degrees
                        potentialLatitude = (double)Integer.parseInt(parts[0]) / 1E6;
                        potentialLongitude = (double)Integer.parseInt(parts[1]) / 1E6;

                        pointCollection.add(new LatLng(potentialLatitude, potentialLongitude));
                    }
                    // The region takes the bay name as its name.
                    region = new Region(bayName, pointCollection);
                }
            }

            // de-construct parking time zone details
            String ptzName = encodedPermit.get("ptz.name");
            String ptzDescription = encodedPermit.get("ptz.description");

            boolean ptzRequiresPayment = Boolean.valueOf(encodedPermit.get("ptz.requiresPayment"));
            // parseInt of a missing value throws. A permit encoded without a parking time zone,
            // including one without bay details, therefore decodes to null.
            int ptzMaxOccTime = Integer.parseInt(encodedPermit.get("ptz.maxOccTime"));

            int ptzType = Integer.parseInt(encodedPermit.get("ptz.ptzType"));
            // Boolean.valueOf of a missing value gives false.
            boolean allowAutoPay = Boolean.valueOf(encodedPermit.get("ptz.allowAutoPay"));

            // A missing bay type falls back to 0.
            int bayType = 0;
            if (encodedPermit.get("ptz.bayType") != null) {
                bayType = Integer.parseInt(encodedPermit.get("ptz.bayType"));
            }

            SyderiaTimeZoneCharge ptzCharge = null;
            // The main charge is detected by its currency code, and the fee charge below by its
            // value. Once a charge is detected, its other two keys must be present or parsing
            // throws.
            if (encodedPermit.get("charge.currencyCode") != null) {

                String chargeCurrencyCode = encodedPermit.get("charge.currencyCode");
                double chargeValue = Double.parseDouble(encodedPermit.get("charge.chargeValue"));
                int chargeType = Integer.parseInt(encodedPermit.get("charge.chargeType"));

                ptzCharge = new SyderiaTimeZoneCharge(
                        chargeCurrencyCode, chargeValue, chargeType
                );
            }

            // encodePermit writes the fee charge only when the zone has one.
            SyderiaTimeZoneCharge feeCharge = null;
            if (encodedPermit.get("feeCharge.chargeValue") != null) {

                String feeChargeCurrencyCode = encodedPermit.get("feeCharge.currencyCode");
                double feeChargeValue = Double.parseDouble(encodedPermit.get("feeCharge.chargeValue"));
                int feeChargeType = Integer.parseInt(encodedPermit.get("feeCharge.chargeType"));

                feeCharge = new SyderiaTimeZoneCharge(
                        feeChargeCurrencyCode, feeChargeValue, feeChargeType
                );
            }

            SyderiaTimeZone parkingTimeZone = new SyderiaTimeZone(
                    ptzName, ptzDescription, ptzRequiresPayment,
                    ptzMaxOccTime, ptzCharge, feeCharge, ptzType,
                    allowAutoPay, bayType
            );

            boolean canAcceptPayment = Boolean.parseBoolean(encodedPermit.get("bayDetails.canAcceptPayment"));
            boolean isMetered = Boolean.parseBoolean(encodedPermit.get("bayDetails.isMetered"));

            String uniqueName = encodedPermit.get("bayDetails.uniqueName");

            // These two default to true when their keys are absent, unlike the other booleans
            // here, which default to false.
            boolean canSelectPaymentMethod = encodedPermit.get("bayDetails.canSelectPaymentMethod") != null
                    ? Boolean.valueOf(encodedPermit.get("bayDetails.canSelectPaymentMethod"))
                    : true;
            boolean canSelectSyderiaAccount = encodedPermit.get("bayDetails.canSelectSyderiaAccount") != null
                    ? Boolean.valueOf(encodedPermit.get("bayDetails.canSelectSyderiaAccount"))
                    : true;

            // Bay details are always built here, even when no location or region was stored.
            bayDetails = new CheckBayJsonResult(
                    bayLocation, parkingTimeZone, canAcceptPayment,
                    region, isMetered,
                    uniqueName, canSelectPaymentMethod, canSelectSyderiaAccount
            );

            // de-construct expiry time
            long expiryTime = Long.parseLong(encodedPermit.get("expiryTime"));
            Date expiresOn = new Date(expiryTime);

            return new Permit(
                    prefix, permitNumber,
                    isPermitCancelled,
                    vehicle,
                    bayName,
                    bayDetails,
                    expiresOn
            );

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        // Prefix 0 shows the number alone; prefix 12 with number AB34 shows 12-AB34.
        if (this._prefix == 0) {
            return this._permitNumber;
        } else {
            return this._prefix + "-" + this._permitNumber;
        }
    }
}
