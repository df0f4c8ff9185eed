/*
 * Declares no members, so it parses exactly as JsonResult does.
 */
package com.syderia.model.web;

public class ClosePermitOnBayJsonResult extends JsonResult<ClosePermitOnBayJsonResult> {
	
}
