/*
 * Holds the PayPal payment fields read from a server JSON object: business and custom ids, the IPN
 * URL and a USD amount. A null object leaves every field at its default. A missing or mistyped key
 * throws JSONException, which is swallowed, so fields read before it keep their values and later
 * ones stay null or 0.
 */
package com.syderia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPaymentInfo 
{
	//region Variables
	private String _businessId;
	private String _customId;
	private String _ipnUrl;
	private double _amountInUSD;
	//endregion

	//region Constructors
	public PayPalPaymentInfo(JSONObject jsonObject)
	{
		//Check the provided JSON Object is valid
		if (jsonObject != null)
		{
			try
			{
				_businessId = jsonObject.getString("BuisnessId");
				_customId = jsonObject.getString("CustomId");
				_ipnUrl = jsonObject.getString("IPNUrl");
				_amountInUSD = jsonObject.getDouble("AmountInUSD");
			}
			catch(JSONException e)
			{
				
			}
		}
	}
	//endregion

	//region Getters
	public String getBusinessId()
	{
		return _businessId;
	}

	public String getCustomId()
	{
		return _customId;
	}

	public String getIpnUrl()
	{
		return _ipnUrl;
	}

	public double getAmountInUSD()
	{
		return _amountInUSD;
	}
	//endregion
}
