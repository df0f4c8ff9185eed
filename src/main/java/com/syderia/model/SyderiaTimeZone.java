/*
 * Describes a parking time zone: its name, payment rules, maximum stay, charges, zone type and bay
 * type. It can be built from explicit values or parsed from a JSON object. The time charge and the
 * fee charge share one list, and getCharge and getFeeCharge tell them apart by charge type. An
 * unknown bay type id falls back to Regular. The zone type is kept as a raw int.
 */
package com.syderia.model;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyderiaTimeZone {

    // ---------- enums ----------

    public enum ParkingTimeZoneBayType {
        Regular(0),
        Reserved(1);

        private final int _index;

        ParkingTimeZoneBayType(int index) {
            _index = index;
        }

        public int getIndex() {
            return _index;
        }

        /**
         * Linear search by id. An id with no match falls back to Regular instead of null, for
         * example 7 gives Regular.
         */
        public static ParkingTimeZoneBayType getItemById(int index) {
            for (ParkingTimeZoneBayType type : ParkingTimeZoneBayType.values()){
                if(type.getIndex() == index) {
                    return type;
                }
            }
            return Regular;
        }
    }

    /**
     * This enum has no lookup method. Zone types are stored as a raw int in _sydeRiaTimeZoneType.
     */
    public enum ParkingTimeZoneType {
        ClassicTimeRestricted(0),
        PaymentOptions(1),
        DisplayRestricted(2),
        External(3);

        private final int _index;

        ParkingTimeZoneType(int index) {
            _index = index;
        }

        public int getIndex() {
            return _index;
        }
    }


    // ---------- attributes ----------

    private String _name;
    private String _description;
    private boolean _requiresPayment;
    private int _maximumOccupationTimeInMinutes;
    private List<SyderiaTimeZoneCharge> _charges;
    /**
     * Raw zone-type id as received, returned unchanged by getParkingTimeZoneType.
     */
    private int _sydeRiaTimeZoneType;
    private boolean _allowAutoPay;
    private ParkingTimeZoneBayType _parkingTimeZoneBayType;


    // ---------- construct ----------

    public SyderiaTimeZone(String name, String description,boolean requiresPayment, int maximumOccupationTimeInMinutes, SyderiaTimeZoneCharge timeCharge, SyderiaTimeZoneCharge feeCharge, int sydeRiaTimeZoneType, boolean allowAutoPay, int bayTypeId) {
        _name = name;
        _description = description;
        _requiresPayment = requiresPayment;
        _maximumOccupationTimeInMinutes = maximumOccupationTimeInMinutes;
        // The time charge goes in before the fee charge, and a null argument is skipped, so the
        // list holds zero, one or two entries.
        _charges = new ArrayList<>();

        if (timeCharge != null) {
            _charges.add(timeCharge);
        }
        if (feeCharge != null) {
            _charges.add(feeCharge);
        }

        _sydeRiaTimeZoneType = sydeRiaTimeZoneType;
        _allowAutoPay = allowAutoPay;
        // A bayTypeId outside 0 and 1 becomes Regular.
        _parkingTimeZoneBayType = ParkingTimeZoneBayType.getItemById(bayTypeId);
    }

    /**
     * A null json leaves every field at its default, including a null _charges list.
     */
    public SyderiaTimeZone(JSONObject json) {
        if (json != null) {
            try {
                _name = json.getString("Name");
                // Description is optional: optString does not throw when the key is missing.
                _description = JsonResult.fromJsonString(json.optString("Description"));

                // isNull is true for a missing key as well as for an explicit null, and both leave
                // the default of false.
                if (!json.isNull("RequiresPayment")) {
                    _requiresPayment = json.getBoolean("RequiresPayment");
                }

                // A missing or null value keeps a maximum stay of 0.
                if (!json.isNull("MaximumOccupationTimeInMinutes")) {
                    _maximumOccupationTimeInMinutes = json.getInt("MaximumOccupationTimeInMinutes");
                }

                // Name, SydeRiaTimeZoneType and Charges are required. A missing one throws,
                // and everything after it keeps its default: _charges stays null and _allowAutoPay
                // stays false.
                _sydeRiaTimeZoneType = json.getInt("SydeRiaTimeZoneType");
                _charges = new ArrayList<>();

                JSONArray chargesJson = json.getJSONArray("Charges");
                // An empty Charges array leaves an empty list, not null.
                if (chargesJson != null && chargesJson.length() > 0) {
                    for (int i = 0; i < chargesJson.length(); i++) {
                        JSONObject chargeJson = chargesJson.getJSONObject(i);
                        // Each entry is parsed by SyderiaTimeZoneCharge; an entry with a bad field
                        // is still added with whatever it managed to parse.
                        _charges.add(new SyderiaTimeZoneCharge(chargeJson));
                    }
                }

                // If allowAutoPay is not defined, then assume it is true.
                if (json.isNull("AllowAutoPay")) {
                    _allowAutoPay = true;
                } else {
                    _allowAutoPay = json.getBoolean("AllowAutoPay");
                }

                // A missing or null bay type is Regular, and an unknown id is mapped to Regular by
                // getItemById.
                if (json.isNull("SydeRiaTimeZoneBayType")) {
                    _parkingTimeZoneBayType = ParkingTimeZoneBayType.Regular;
                } else {
                    _parkingTimeZoneBayType = ParkingTimeZoneBayType.getItemById(json.getInt("SydeRiaTimeZoneBayType"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // ---------- accessors ----------

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public boolean getRequiresPayment() {
        return _requiresPayment;
    }

    public int getMaximumOccupationTimeInMinutes() {
        return _maximumOccupationTimeInMinutes;
    }

    public List<SyderiaTimeZoneCharge> getCharges() {
        return _charges;
    }

    public boolean getAllowAutoPay() {
        return _allowAutoPay;
    }

    public ParkingTimeZoneBayType getParkingTimeZoneBayType() {
        // Covers objects whose bay type was never set, such as one built from a null json or one
        // whose parse threw before this field.
        if (_parkingTimeZoneBayType == null) {
            return ParkingTimeZoneBayType.Regular;
        }

        return _parkingTimeZoneBayType;
    }

    /**
     * Returns the first charge whose type is not Fee, in list order. A charge with a null type
     * also counts as a non-fee charge.
     */
    public SyderiaTimeZoneCharge getCharge() {
        if (getCharges() != null) {
            for (SyderiaTimeZoneCharge charge : getCharges()) {
                if (charge.getChargeType() != SyderiaTimeZoneChargeType.Fee) {
                    return charge;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first Fee charge, or null when none exists or _charges is null.
     */
    public SyderiaTimeZoneCharge getFeeCharge() {
        if (getCharges() != null) {
            for (SyderiaTimeZoneCharge charge : getCharges()) {
                if (charge.getChargeType() == SyderiaTimeZoneChargeType.Fee) {
                    return charge;
                }
            }
        }

        return null;
    }

    /**
     * Returns the raw zone-type int, not a ParkingTimeZoneType value.
     */
    public int getParkingTimeZoneType() {
        return _sydeRiaTimeZoneType;
    }
}
