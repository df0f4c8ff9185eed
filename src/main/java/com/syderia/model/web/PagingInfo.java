/*
 * Reads Page and HasNextPage from one paged response object; the page number can then be stepped
 * forward for the next request.
 */
package com.syderia.model.web;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page a paged response holds, and whether the server has another after it.
 */
public class PagingInfo {

	private int _page;

	private boolean _hasNextPage;

	/**
	 * A missing key or a value of the wrong type makes the constructor throw JSONException.
	 */
	public PagingInfo(JSONObject jsonObject) throws JSONException {
		_page = jsonObject.getInt("Page");
		_hasNextPage = jsonObject.getBoolean("HasNextPage");
	}

	public int getPage() { return _page; }

	public boolean getHasNextPage() { return _hasNextPage; }

	/**
	 * Moves on to the page the next request asks for.
	 */
	public void incrementPage() { _page++; }
}
