/*
 * Log-call response with no fields beyond the base success and errors.
 */
package com.syderia.model.web;

public class LogJsonResult extends JsonResult<LogJsonResult> {
	@Override
	protected void onParse() {
		super.onParse();
	}
}
