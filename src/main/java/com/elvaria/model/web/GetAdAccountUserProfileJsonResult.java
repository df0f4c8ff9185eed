/*
 * Adds the UserProfile object to the parsed server response and hands it out only while it is
 * fresh.
 */
package com.elvaria.model.web;

import com.elvaria.model.AdAccountUserProfile;
import com.syderia.model.web.JsonResult;

import java.util.Date;

public class GetAdAccountUserProfileJsonResult extends JsonResult<GetAdAccountUserProfileJsonResult> {
	private Date _createdOn;

	private AdAccountUserProfile _userProfile;

	@Override
	protected void onParse() {
		super.onParse();

		try {
			_userProfile = new AdAccountUserProfile(getJson().getJSONObject("UserProfile"));
			// The timestamp is set only after the profile parses, so a missing or malformed
			// UserProfile makes getUserProfile return null.
			_createdOn = new Date();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public AdAccountUserProfile getUserProfile() {
		if (_createdOn == null) {
			return null;
		}
		else {
			// The profile is only returned for up to five minutes after parsing
			long profileAgeInMinutes = (new Date().getTime() / 60000) - (_createdOn.getTime() / 60000);

			if (profileAgeInMinutes <= 5) {
				return _userProfile;
			} else {
				return null;
			}
		}
	}
}
