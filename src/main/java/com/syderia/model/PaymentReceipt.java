/*
 * Holds one parking payment receipt parsed from a server JSON object, possibly with child receipts
 * parsed recursively in the same way. It formats the receipt as multi-line text for display. The
 * fields are set only by the constructor and read through getters.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.Constants;
import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentReceipt {


    private String _bayName;
    public String getBayName() {
        return _bayName;
    }

    private Date _purchasedOn;
    public Date getPurchasedOn() {
        return _purchasedOn;
    }

    private Date _closedOn;
    public Date getClosedOn() {
        return _closedOn;
    }

    private double _valueInLocalCurrency;
    public double getValueInLocalCurrency() {
        return _valueInLocalCurrency;
    }

    private int _minutesPurchased;
    public int getMinutesPurchased() {
        return _minutesPurchased;
    }

    /**
     * Comes straight from the JSON flag, not from whether the nested list has entries. toString
     * uses it for the (multiple) and (total) markers.
     */
    private boolean _hasNestedPaymentReceipts;

    private List<PaymentReceipt> _nestedPaymentReceipts = new ArrayList<>();
    public List<PaymentReceipt> getNestedPaymentReceipts() {
        return _nestedPaymentReceipts;
    }

    private String _licensePlate;
    public String getLicensePlate() {
        return _licensePlate;
    }

    /**
     * BayName, ValueInLocalCurrency, MinutesPurchased and HasNestedPaymentReceipts are required. A
     * missing one throws, is caught below, and leaves that field and every later field at its
     * default, so the order of these reads matters.
     */
    public PaymentReceipt(JSONObject json) {

        try {
            if (Config.DISPLAY_DEBUG_MESSAGES) {
                Log.d("Payment Receipt", json.toString());
            }
            this._bayName = json.getString("BayName");
            this._purchasedOn = JsonResult.fromJsonDate(json.optString("PurchasedOn"));
            this._valueInLocalCurrency = json.getDouble("ValueInLocalCurrency");
            this._minutesPurchased = json.getInt("MinutesPurchased");
            this._hasNestedPaymentReceipts = json.getBoolean("HasNestedPaymentReceipts");
            this._licensePlate = JsonResult.fromJsonString(json.optString("LicensePlate"));

            // isNull is true both for an absent key and for JSON null, so getJSONArray is reached
            // only when a value exists. Each child runs this same constructor and handles its own
            // parse errors.
            if (!json.isNull("NestedPaymentReceipts")) {

                JSONArray nestedPaymentReceipts = json.getJSONArray("NestedPaymentReceipts");

                if (nestedPaymentReceipts != null
                        && nestedPaymentReceipts.length() > 0) {

                    for (int i = 0; i < nestedPaymentReceipts.length(); i++) {
                        this._nestedPaymentReceipts.add(new PaymentReceipt(
                                nestedPaymentReceipts.getJSONObject(i)
                        ));
                    }
                }
            }

            if (!json.isNull("ClosedOn")) {
                this._closedOn = JsonResult.fromLocalJsonDate(json.optString("ClosedOn"));
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs a current user with an account balance, which supplies the currency code. Example: bay
     * A12, no plate, 3.5 paid and no ClosedOn give the lines Space: A12, License Plate: N/A, and
     * Amount: followed by the code and 3.50. The Closed line is left out entirely.
     */
    @Override
    public String toString() {
        return String.format(
                "Started: %s%s\n%sSpace: %s\nLicense Plate: %s\nPurchased: %s%s\nAmount: %s%.2f",
                Constants.getLongTimeTwelveHourFormatOrDefault(this._purchasedOn, "N/A"),
                this._hasNestedPaymentReceipts
                        ? " (multiple)"
                        : "",
                this._closedOn != null
                        ? String.format("Closed: %s\n", Constants.getLongTimeTwelveHourFormatOrDefault(this._closedOn, "N/A"))
                        : "",
                this._bayName,
                this._licensePlate != null
                        ? this._licensePlate
                        : "N/A",
                Constants.getShortTimeFormatFromMinutes(this._minutesPurchased, false, false),
                this._hasNestedPaymentReceipts
                        ? " (total)"
                        : "",
                User.getCurrentUser().getAccountBalance().getLocalCurrencyCode(),
                _valueInLocalCurrency
        );
    }
}
