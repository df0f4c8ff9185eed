/*
 * Reads the vacant-frogs response into a list of Frog objects and a monitored-area flag, logging
 * the raw response text first.
 */
package com.syderia.model.web;

import android.util.Log;

import com.syderia.model.Frog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVacantFrogsJsonResult extends JsonResult<GetVacantFrogsJsonResult> {

	private List<Frog> _frogs;

	public List<Frog> getFrogs() { return _frogs; }

	private boolean _isMonitoredArea;

	public boolean getIsMonitoredArea() { return _isMonitoredArea; }

	@Override
	protected void onParse() {
		super.onParse();

		try {

			Log.d("get frogs result", getJsonString());
			
			_frogs = new ArrayList<Frog>();

			// Frogs is required; if it is absent the list stays empty and IsMonitoredArea is never
			// read, so the flag stays false.
			JSONArray jsonFrogs = getJson().getJSONArray("Frogs");
			if (jsonFrogs != null && jsonFrogs.length() > 0) {
				for (int e = 0; e < jsonFrogs.length(); e++) {
					JSONObject jsonFrog = jsonFrogs.getJSONObject(e);
					_frogs.add(new Frog(jsonFrog));
				}
			}

			_isMonitoredArea = getJson().getBoolean("IsMonitoredArea");		

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
