/*
 * Remove-vehicle response with no fields beyond the base success and errors.
 */
package com.syderia.model.web;

public class RemoveVehicleJsonResult extends JsonResult<RemoveVehicleJsonResult> {

	@Override
	protected void onParse() {
		super.onParse();
	}
	
}
