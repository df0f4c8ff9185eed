/*
 * Reads a multi-quote response into an optional auto-pay quote and a map of quotes keyed by
 * local-currency amount. The inherited hook reads the loaded root object. The public overload runs
 * the same reading on whatever object is passed in and adds to the same two fields.
 */
package com.syderia.model.web;

import com.syderia.model.Quote;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetQuotesForBayJsonResult extends JsonResult<GetQuotesForBayJsonResult> {

	/**
	 * Keyed by each quote's local-currency amount, so when two quotes have equal amounts only the
	 * later one in array order is kept.
	 */
	private Map<Double, Quote> _quotes = new HashMap<Double, Quote>();

	public Map<Double, Quote> getQuotes() { return _quotes; }
	
	private Quote _autoPayQuote;

	public Quote getAutoPayQuote() { return _autoPayQuote; }
	
	@Override
	protected void onParse() {
		super.onParse();

		try {
			if (!getJson().isNull("AutoPayQuote")) {
				_autoPayQuote = new Quote(getJson().getJSONObject("AutoPayQuote"));
			}

			if (!getJson().isNull("Quotes")) {
				JSONArray jsonQuotes = getJson().getJSONArray("Quotes");
				if (jsonQuotes != null) {
					for (int e = 0; e < jsonQuotes.length(); e++) {
						JSONObject jsonQuote = jsonQuotes.getJSONObject(e);
						Quote quote = new Quote(jsonQuote);
						_quotes.put(quote.getAmountInLocalCurrency(), quote);
					}
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops the loop, and quotes added before it stay in the map.
			e.printStackTrace();
		}
	}

	public void onParse(JSONObject json) {
		try {
			if (!json.isNull("AutoPayQuote")) {
				_autoPayQuote = new Quote(json.getJSONObject("AutoPayQuote"));
			}

			if (!json.isNull("Quotes")) {
				JSONArray jsonQuotes = json.getJSONArray("Quotes");
				if (jsonQuotes != null) {
					for (int e = 0; e < jsonQuotes.length(); e++) {
						JSONObject jsonQuote = jsonQuotes.getJSONObject(e);
						Quote quote = new Quote(jsonQuote);
						_quotes.put(quote.getAmountInLocalCurrency(), quote);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
