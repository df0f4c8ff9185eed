/*
 * Reads the user-details response into an account balance, vehicles, payment info, permits and
 * account settings, filling in defaults where the server leaves values out. All reading happens in
 * the onParse hook, in a fixed order inside one try block. A JSONException from any required key
 * stops parsing at that point and leaves every later field at its Java default.
 */
package com.syderia.model.web;

import com.syderia.Constants;
import com.syderia.model.PayPalPaymentInfo;
import com.syderia.model.Permit;
import com.syderia.model.Vehicle;
import com.syderia.model.web.entities.JsonAccountBalance;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserDetailsJsonResult extends JsonResult<GetUserDetailsJsonResult> {
	
	private JsonAccountBalance _accountBalance;
	
	public JsonAccountBalance getAccountBalance() { return _accountBalance; }

	private List<Vehicle> _vehicles;

	public List<Vehicle> getVehicles() { return _vehicles; }

	private PayPalPaymentInfo _paypalPaymentInfo;

	public PayPalPaymentInfo getPayPalPaymentInfo() { return _paypalPaymentInfo; }

	private List<Permit> _permits;

	public List<Permit> getPermits() { return _permits; }
	
	private String _topUpMessage;

	public String getTopUpMessage() { return _topUpMessage; }
	
	private boolean _hasStoredCreditCard;
	
	public boolean getHasStoredCreditCard() { return _hasStoredCreditCard; }
	
	private double _sydeRiaMerchantFeePercentage;
	
	public double getSydeRiaMerchantFeePercentage() { return _sydeRiaMerchantFeePercentage; }
	
	private double _sydeRiaCreditCardServiceFeeAmount;
	
	public double getSydeRiaCreditCardServiceFeeAmount() { return _sydeRiaCreditCardServiceFeeAmount; }

	private boolean _adServiceEnabled;
	
	public boolean getAdServiceEnabled() { return _adServiceEnabled; }

	@Override
	protected void onParse() {
		super.onParse();

		try {

			_accountBalance = new JsonAccountBalance(getJson());
			
			_vehicles = new ArrayList<Vehicle>();

			// getJSONArray throws when Vehicles is absent, so the key is required; in that case
			// the empty list assigned above stays in place.
			JSONArray jsonVehicles = getJson().getJSONArray("Vehicles");
			if (jsonVehicles != null && jsonVehicles.length() > 0) {
				for (int e = 0; e < jsonVehicles.length(); e++) {
					JSONObject jsonVehicle = jsonVehicles.getJSONObject(e);
					_vehicles.add(new Vehicle(jsonVehicle));
				}
			}
			
			// Also required: a missing PayPalPaymentInfo object throws before permits are read.
			_paypalPaymentInfo = new PayPalPaymentInfo(getJson().getJSONObject("PayPalPaymentInfo"));
			
			_permits = new ArrayList<Permit>();

			JSONArray jsonPermits = getJson().getJSONArray("Permits");
			if (jsonPermits != null && jsonPermits.length() > 0) {
				for (int p = 0; p < jsonPermits.length(); p++) {
					JSONObject jsonPermit = jsonPermits.getJSONObject(p);
					_permits.add(new Permit(jsonPermit));
				}
			}
	
			// A missing or JSON-null TopUpMessage falls back to this built-in prompt text.
			_topUpMessage = getJson().isNull("TopUpMessage") ? 
					"Please enter your top up amount:\n\n" +
					"Please note that the minimum amount is $20.00 and a merchant charge of 3.0% will be added.\n\n" +
					"On clicking 'Next' you will be transferred to our secure payment site to process your credit card." :
					getJson().getString("TopUpMessage");
					
			// optString yields an empty string for a missing key, which fromJsonBoolean turns into
			// false.
			_hasStoredCreditCard = fromJsonBoolean(getJson().optString("HasStoredCreditCard"));
			
			_sydeRiaMerchantFeePercentage = fromJsonDouble(getJson().optString("SydeRiaMerchantFeePercentage"));
			// A missing, null or zero percentage is replaced by 3.00, so a server value of exactly
			// zero is never kept.
			if (_sydeRiaMerchantFeePercentage == 0.00) { _sydeRiaMerchantFeePercentage = 3.00; }
			
			_sydeRiaCreditCardServiceFeeAmount = fromJsonDouble(getJson().optString("SydeRiaCreditCardServiceFeeAmount"));
			// The service fee follows the same rule: missing or zero becomes 0.50.
			if (_sydeRiaCreditCardServiceFeeAmount == 0.00) { _sydeRiaCreditCardServiceFeeAmount = 0.50; }
			
			_adServiceEnabled = fromJsonBoolean(getJson().optString("AdServiceEnabled"));

			// fromJsonString maps a missing, empty or literal null value to null, which selects
			// the constant fallback number.
			if (fromJsonString(getJson().optString("CallCenterPhoneNumber")) != null) {
				_callCenterPhoneNumber = fromJsonString(getJson().optString("CallCenterPhoneNumber"));
			} else {
				_callCenterPhoneNumber = Constants.DefaultInternationalCallCenterPhoneNumber;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private String _callCenterPhoneNumber;

	public String getCallCenterPhoneNumber() { return _callCenterPhoneNumber; }
	
}
