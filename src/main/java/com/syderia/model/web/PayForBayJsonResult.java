/*
 * Reads a payment response; the account balance is built from the root object only when
 * HasAccountBalanceDetails is true.
 */
package com.syderia.model.web;

import com.syderia.model.web.entities.JsonAccountBalance;

import org.json.JSONException;

public class PayForBayJsonResult extends JsonResult<PayForBayJsonResult> {

	private boolean _hasAccountBalanceDetails;
	
	public boolean getHasAccountBalance() { return _hasAccountBalanceDetails; }

	private JsonAccountBalance _accountBalance;
	
	public JsonAccountBalance getAccountBalance() { return _accountBalance; }

	@Override
	protected void onParse() {
		super.onParse();
		
		try {
			// This key is required; when it is missing the exception is ignored and both fields
			// stay unset.
			_hasAccountBalanceDetails = getJson().getBoolean("HasAccountBalanceDetails");
			if (_hasAccountBalanceDetails) {
				_accountBalance = new JsonAccountBalance(getJson());
			}
		} catch (JSONException e) {
		}
		
	}
	
}
