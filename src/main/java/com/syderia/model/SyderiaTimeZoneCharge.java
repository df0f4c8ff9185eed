/*
 * Holds one charge of a parking time zone: a currency code, an amount and a charge type. It can be
 * built from values or parsed from JSON, and it can price a stay of a given length. A charge type
 * id outside 0 to 3 leaves the type null.
 */
package com.syderia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SyderiaTimeZoneCharge {

    // ---------- attributes ----------

    private String _currencyCode;
    private double _charge;
    private SyderiaTimeZoneChargeType _chargeType;


    // ---------- construct ----------

    public SyderiaTimeZoneCharge(String currencyCode, double charge, int chargeType) {
        _currencyCode = currencyCode;
        _charge = charge;

        // An id outside 0 to 3 leaves _chargeType null.
        if (chargeType == 0) {
            _chargeType = SyderiaTimeZoneChargeType.PerHour;
        } else if (chargeType == 1) {
            _chargeType = SyderiaTimeZoneChargeType.PerOccupation;
        } else if (chargeType == 2) {
            _chargeType = SyderiaTimeZoneChargeType.PerDay;
        }
        else if (chargeType == 3) {
            _chargeType = SyderiaTimeZoneChargeType.Fee;
        }
    }

    public SyderiaTimeZoneCharge(JSONObject json) {
        if (json != null) {
            try {
                _currencyCode = json.getString("CurrencyCode");
                _charge = json.getDouble("Charge");
                // FindById returns null for an unknown id instead of throwing.
                _chargeType = SyderiaTimeZoneChargeType.FindById(json.getInt("ChargeType"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // ---------- accessors ----------

    public String getCurrencyCode() {
        return _currencyCode;
    }

    public double getCharge() {
        return _charge;
    }

    public SyderiaTimeZoneChargeType getChargeType() {
        return _chargeType;
    }

    /**
     * PerDay and PerOccupation return the flat amount whatever the length. PerHour is prorated by
     * the minute: a 2.40 hourly charge for 90 minutes gives 2.40 × 1.5 = 3.60. A zero or negative
     * length gives 0.
     */
    public double getChargeForMinutes(int minutes) {
        if ((getChargeType() == SyderiaTimeZoneChargeType.PerDay) || (getChargeType() == SyderiaTimeZoneChargeType.PerOccupation)) {
            return getCharge();

        } else if (getChargeType() == SyderiaTimeZoneChargeType.PerHour) {
            if (minutes > 0) {
                return getCharge() * (minutes / (double)60);
            } else {
                return 0;
            }
        }

        // Fee charges and charges with a null type price at 0.
        return 0;
    }
}
