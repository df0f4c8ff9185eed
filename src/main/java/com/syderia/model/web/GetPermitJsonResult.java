/*
 * Keeps the raw PermitDetails object of the response without parsing it further.
 */
package com.syderia.model.web;

import org.json.JSONObject;

public class GetPermitJsonResult extends JsonResult<GetPermitJsonResult> {
	private JSONObject _permitDetails;

	public JSONObject getPermitDetails() {
		return _permitDetails;
	}

	@Override
	protected void onParse() {
		super.onParse();

		try {
			// Any failure, such as a missing PermitDetails key, leaves getPermitDetails returning
			// null.
			_permitDetails = getJson().getJSONObject("PermitDetails");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
