/*
 * Collects the entries of the response's Bays array into a list of strings, in array order.
 */
package com.syderia.model.web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetBaysJsonResult extends JsonResult<GetBaysJsonResult> {
    /**
     * Stays empty when Bays is null, absent or has no elements. getBays returns this same list
     * object.
     */
    private List<String> _bays = new ArrayList<String>();
    
    @Override
    protected void onParse() {
        super.onParse();

        try {
	            if (!getJson().isNull("Bays")) {
	            JSONArray baysArray = getJson().getJSONArray("Bays");
	            if (baysArray != null && baysArray.length() > 0) {
	                for (int i = 0; i < baysArray.length(); i++) {
	                	_bays.add(baysArray.getString(i));
	                }
	            }
	        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public List<String> getBays() {
    	return _bays;
    }
}
