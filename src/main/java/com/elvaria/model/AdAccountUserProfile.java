/*
 * Holds one ad account user profile read from a JSON object. The constructor copies an id, an
 * enabled flag and four URLs out of it through JsonResult's conversion helpers, and the getters
 * only return those values; nothing changes them after construction.
 */
package com.elvaria.model;

import com.syderia.model.web.JsonResult;

import org.json.JSONObject;

public class AdAccountUserProfile {
	private String _id;
	
	private boolean _isEnabled;
	
	private String _userProfileImpressionUrl;
	
	private String _userProfileSettingsUrl;
	
	private String _userProfileUrl;
	
	private String _userProfileWalletUrl;
	
	public AdAccountUserProfile(JSONObject json) {
		// A null json leaves every field at its default, which is null for the strings and false
		// for _isEnabled.
		if (json != null) {
			_id = JsonResult.fromJsonString(json.optString("Id"));
			// The flag is read with optString and converted by fromJsonBoolean, so a JSON boolean
			// and its string form go through the same conversion.
			_isEnabled = JsonResult.fromJsonBoolean(json.optString("IsEnabled"));
			_userProfileImpressionUrl = JsonResult.fromJsonString(json.optString("UserProfileImpressionUrl"));
			_userProfileSettingsUrl = JsonResult.fromJsonString(json.optString("UserProfileSettingsUrl"));
			_userProfileUrl = JsonResult.fromJsonString(json.optString("UserProfileUrl"));
			_userProfileWalletUrl = JsonResult.fromJsonString(json.optString("UserProfileWalletUrl"));
		}
	}

	public String getId() {
		return _id;
	}

	public boolean getIsEnabled() {
		return _isEnabled;
	}

	public String getUserProfileImpressionUrl() {
		return _userProfileImpressionUrl;
	}

	public String getUserProfileSettingsUrl() {
		return _userProfileSettingsUrl;
	}

	public String getUserProfileUrl() {
		return _userProfileUrl;
	}

	public String getUserProfileWalletUrl() {
		return _userProfileWalletUrl;
	}
}
