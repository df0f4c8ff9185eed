/*
 * Reads a UID and a password from the nested TemporaryAccount object of the response.
 */
package com.syderia.model.web;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTemporaryAccountJsonResult extends JsonResult<CreateTemporaryAccountJsonResult> {
    private String _uid;
    private String _password;
    
    @Override
    protected void onParse() {
        super.onParse();

        try {
        	// If TemporaryAccount or UID is missing, both getters return null. If only Password is
        	// missing, the UID is still set.
        	JSONObject temporaryAccount = getJson().getJSONObject("TemporaryAccount");
        	this._uid = temporaryAccount.getString("UID");
        	this._password = temporaryAccount.getString("Password");
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public String getUID() {
    	return _uid;
    }

	public String getPassword() {
		return _password;
	}
}
