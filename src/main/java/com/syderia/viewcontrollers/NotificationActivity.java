/*
 * Decides once, on creation, whether a login screen is needed, and always finishes itself in the
 * same call.
 */
package com.syderia.viewcontrollers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syderia.SyderiaActivity;
import com.syderia.model.User;

/**
 * Opened by the parking expiry notification. With a user logged in it finishes at once, so the
 * screen under it shows again; when the app was killed, the user logs in again.
 */
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A user without an authorization result counts as logged out, the same as having no user
		// at all.
		if (User.getCurrentUser() == null || User.getCurrentUser().getAuthorizationResult() == null) {
			startActivity(new Intent(this, SyderiaActivity.class));
		}
		finish();
	}
}
