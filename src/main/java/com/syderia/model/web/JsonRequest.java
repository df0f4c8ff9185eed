/*
 * Describes one request: the URL string and JSON body given at construction, a fixed POST method
 * and application/json content type, and an optional delay before sending.
 */
package com.syderia.model.web;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One POST of a JSON body to a data service URL, as QueryServerAsyncTask sends it.
 */
public class JsonRequest {

	private String _url;

	private String _jsonBody;

	/**
	 * Stays 0 unless setDelayInMilliseconds is called, so a request is sent at once by default.
	 */
	private long _delayInMilliseconds;

	public JsonRequest(String url, String jsonBody) {
		_url = url;
		_jsonBody = jsonBody;
	}

	public static String ContentType() { return "application/json"; }

	/**
	 * Builds a new URL on every call, so a malformed string throws here and not in the
	 * constructor.
	 */
	public URL getURL() throws MalformedURLException { return new URL(_url); }

	public String getMethod() { return "POST"; }

	public String getJsonBody() { return _jsonBody; }

	/**
	 * How long the task waits before sending; 0 sends at once.
	 */
	public long getDelayInMilliseconds() { return _delayInMilliseconds; }

	public void setDelayInMilliseconds(long delayInMilliseconds) { _delayInMilliseconds = delayInMilliseconds; }
}
