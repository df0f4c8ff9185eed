/*
 * Declares no fields, and onParse defers entirely to the JsonResult parse.
 */
package com.syderia.model.web;

public class ApplyPermitToBayJsonResult extends JsonResult<ApplyPermitToBayJsonResult> {
		@Override
		protected void onParse()
        {
            super.onParse();
                                   
        }
}
