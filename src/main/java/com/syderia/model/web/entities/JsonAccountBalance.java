/*
 * Reads an account balance from a JSON object, in US dollars and in a local currency with its
 * code, and returns both amounts passed through Constants.getRoundedDouble.
 */
package com.syderia.model.web.entities;

import com.syderia.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAccountBalance {

	private double _accountBalanceInUSD;
	private String _localCurrencyCode;
	private double _accountBalanceInLocalCurrency;

	public JsonAccountBalance(JSONObject json) {
		// Fields are read in order, and a JSONException stops at the first missing or mistyped
		// key; that field and any after it stay 0.0 or null.
		try {
			_accountBalanceInUSD = json.getDouble("AccountBalanceInUSD");
			_localCurrencyCode = json.getString("LocalCurrencyCode");
			_accountBalanceInLocalCurrency = json.getDouble("AccountBalanceInLocalCurrency");
		} catch (JSONException e) {
		}
	}

	public double getAccountBalanceInUSD() { return Constants.getRoundedDouble(_accountBalanceInUSD); }
	public String getLocalCurrencyCode() { return _localCurrencyCode; }
	public double getAccountBalanceInLocalCurrency() { return Constants.getRoundedDouble(_accountBalanceInLocalCurrency); }
}
