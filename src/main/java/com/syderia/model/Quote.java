/*
 * Holds a parking quote's times, amounts, details string and currency, built either from separate
 * values or from a server JSON object.
 */
package com.syderia.model;

import com.syderia.model.web.JsonResult;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quote holds information about a parking quote.
 */
public class Quote {
    private Date _startTime;
    private Date _expiryTime;
    private String _encryptedDetails;
    private double _feeAmountInLocalCurrency;
    private double _amountInLocalCurrency;
    private double _smartphoneCreditCardServiceFee;
    private Date _createdOn;
    private Currency _currency;

    public double getAmountInLocalCurrency() { return _amountInLocalCurrency; }
    public Date getStartTime() { return _startTime; }
    public Date getExpiryTime() { return _expiryTime; }
    public String getEncryptedDetails() { return _encryptedDetails; }
    public double getFeeAmountInLocalCurrency() { return _feeAmountInLocalCurrency; }
    public Date getCreatedOn() {
        return _createdOn;
    }
    public Currency getCurrency() { return _currency; }

    /**
     * Falls back to $ when no currency is set, which is always the case for the value constructor,
     * since only the JSON one assigns _currency.
     */
    public String getCurrencyCode() {
        if (_currency != null) {
            return _currency.getDisplayCode();
        }

        return "$";
    }

    public double getSmartphoneCreditCardServiceFee() {
        return _smartphoneCreditCardServiceFee;
    }

    /**
     * Leaves the amount at 0 and the creation time and currency null; only the JSON constructor
     * sets those.
     */
    public Quote(Date startTime, Date expiryTime, String encryptedDetails, double feeAmountInLocalCurrency, double smartphoneCreditCardServiceFee) {
        _startTime = startTime;
        _expiryTime = expiryTime;
        _encryptedDetails = encryptedDetails;
        _feeAmountInLocalCurrency = feeAmountInLocalCurrency;
        _smartphoneCreditCardServiceFee = smartphoneCreditCardServiceFee;
    }

    public Quote(JSONObject jsonData) {
        if (jsonData != null) {
            try {
                // Required keys use the throwing getters, so a missing one stops parsing and
                // leaves later fields unset; StartTime, ExpiryTime and the service fee use
                // optString, so their absence alone doesn't throw.
                _amountInLocalCurrency = jsonData.getDouble("AmountInLocalCurrency");
                _startTime = JsonResult.fromJsonDate(jsonData.optString("StartTime"));
                _expiryTime = JsonResult.fromJsonDate(jsonData.optString("ExpiryTime"));
                _encryptedDetails = jsonData.getString("EncryptedDetails");
                _feeAmountInLocalCurrency = jsonData.getDouble("FeeAmountInLocalCurrency");
                _createdOn = new Date(); // the time this quote object was created locally
                _currency = new Currency(jsonData.getJSONObject("Currency"));
                _smartphoneCreditCardServiceFee = JsonResult.fromJsonDouble(jsonData.optString("SmartphoneCreditCardServiceFeeAmount"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public int getMinutesToPurchase() {
        // Needs both times set; the millisecond span is cut down to whole minutes, e.g. 5,430,000
        // ms (90.5 minutes) gives 90.
        return (int)((_expiryTime.getTime() - _startTime.getTime()) / 1000 / 60);
    }
}
