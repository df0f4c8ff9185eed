/*
 * Reads a successful single-quote response by building one Quote from the whole root response
 * object.
 */
package com.syderia.model.web;

import com.syderia.model.Quote;

public class GetQuoteForBayJsonResult extends JsonResult<GetQuoteForBayJsonResult> {

	Quote _quote;
	
	public Quote getQuote() { return _quote; }
	
	@Override
	protected void onParse() {
		super.onParse();

		_quote = new Quote(getJson());
		
	}
}
