/*
 * Reads a top-up response into an account balance built from the root object and an accepted flag.
 */
package com.syderia.model.web;

import com.syderia.model.web.entities.JsonAccountBalance;

public class TopUpAccountJsonResult extends JsonResult<TopUpAccountJsonResult> {

	private JsonAccountBalance _accountBalance;
	
	public JsonAccountBalance getAccountBalance() { return _accountBalance; }

	private boolean _accepted;
	
	public boolean getAccepted() {return _accepted; }
	
	@Override
	protected void onParse() {
		super.onParse();
		_accountBalance = new JsonAccountBalance(getJson());
		// A missing Accepted key reads as an empty string and so as false.
		_accepted = fromJsonBoolean(getJson().optString("Accepted"));
	}
	
}
