/*
 * Parses the response into an account balance.
 */
package com.syderia.model.web;

import com.syderia.model.web.entities.JsonAccountBalance;

public class ClosePaymentOnBayJsonResult extends JsonResult<ClosePaymentOnBayJsonResult> {

	private JsonAccountBalance _accountBalance;
	
	@Override
	protected void onParse() {
		super.onParse();
		
		// The balance is built from the whole response object, not from a nested key.
		_accountBalance = new JsonAccountBalance(getJson());
	}
	
	public JsonAccountBalance getAccountBalance() {
		return _accountBalance;
	}
}
