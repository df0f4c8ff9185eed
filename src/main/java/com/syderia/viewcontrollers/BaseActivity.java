/*
 * Common base for the activities. On create and on each resume it finishes the activity when there
 * is no authorized current user or, by default, when internet or GPS is missing, and it records in
 * _canContinue whether the user check passed. When a child returns the relogin result code, this
 * activity sets the same code and finishes, so the code travels back through every activity that
 * keeps the user check. Subclasses opt out of either check by overriding the two getShouldFinish
 * methods. They also get helpers for six footer buttons, one waiting dialog, one error dialog and
 * tagged debug logging.
 */
package com.syderia.viewcontrollers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syderia.Constants;
import com.syderia.R;
import com.syderia.model.ApplicationSettings;
import com.syderia.model.User;
import com.syderia.viewmodel.CustomDialog;
import com.syderia.viewmodel.HeaderView;

public class BaseActivity extends Activity {

	/**
	 * Taken from the runtime class name, so each subclass logs under its own name.
	 */
	protected final String TAG;
	private CustomDialog _errorDialog;
	private ProgressDialog _waitingDialog;
	/**
	 * False once the user check fails and the activity finishes. After onCreate finishes for
	 * missing internet or GPS it also stays false, because that branch never sets it.
	 */
	protected boolean _canContinue;

	public BaseActivity() {
		TAG = getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are loaded first, whether or not the checks below finish the activity.
		getApplicationSettings();
		// A user without an authorization result counts as logged out. Session state is cleared,
		// and the relogin code is set as the result before finish(), so the calling activity
		// receives it in onActivityResult.
		if (getShouldFinishIfNoUser() && (User.getCurrentUser() == null ||
				User.getCurrentUser().getAuthorizationResult() == null)) {
			_canContinue = false;
			ActivityHelper.onLogout();
			setResult(Constants.ReloginUserRequestCode);
			finish();
		} else if (getShouldFinishIfNoInternetOrGPS() && (!ActivityHelper.hasInternet(this) ||
				!ActivityHelper.hasGPS(this))) {
			finish();
		} else {
			_canContinue = true;
		}
		// Lock to portrait, except on Android 8.0
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			// Runs even when the activity has just been finished above.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unlike onCreate, this path finishes without setting the relogin result code.
		if (getShouldFinishIfNoUser() && (User.getCurrentUser() == null ||
				User.getCurrentUser().getAuthorizationResult() == null)) {
			_canContinue = false;
			ActivityHelper.onLogout();
			finish();
		} else {
			_canContinue = true;
			// With the finishing check on, a missing connection or missing GPS closes the activity
			// silently; with it off, a dialog says which is missing instead.
			if (getShouldFinishIfNoInternetOrGPS()) {
				if (!ActivityHelper.hasInternet(this) || !ActivityHelper.hasGPS(this)) {
					finish();
				}
			} else {
				if (!ActivityHelper.hasInternet(this) && !ActivityHelper.hasGPS(this)) {
					ActivityHelper.notifyIfHaveNoGPSAndInternet(this);
				} else if (!ActivityHelper.hasInternet(this)) {
					ActivityHelper.notifyIfHaveNoInternet(this);
				} else {
					// notifyIfHaveNoGPS checks GPS again, so no dialog appears when both are
					// available.
					ActivityHelper.notifyIfHaveNoGPS(this);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finished with ReloginUserRequestCode makes this activity set the same code
		// and finish, and its own parent repeats this.
		if (resultCode == Constants.ReloginUserRequestCode && getShouldFinishIfNoUser()) {
			setResult(resultCode);
			finish();
		}
	}

	protected void bindButton(int id, View.OnClickListener listener) {
		Button button = (Button)findViewById(id);
		// Bound buttons get the shared white-text styling.
		ActivityHelper.styleButton(button);
		button.setOnClickListener(listener);
	}

	protected void bindTextView(int id, View.OnClickListener listener) {
		TextView textView = (TextView)findViewById(id);
		textView.setOnClickListener(listener);
	}

	protected void showFooterButton1(String title, View.OnClickListener listener) {
		showButton(R.id.button1, title, listener);
	}

	protected void setFooterButton1Enabled(boolean enabled) {
		setButtonEnabled(R.id.button1, enabled);
	}

	protected void showFooterButton2(String title, View.OnClickListener listener) {
		showButton(R.id.button2, title, listener);
	}

	protected void setFooterButton2Enabled(boolean enabled) {
		setButtonEnabled(R.id.button2, enabled);
	}

	protected void showFooterButton3(String title, View.OnClickListener listener) {
		showButton(R.id.button3, title, listener);
	}

	protected void setFooterButton3Enabled(boolean enabled) {
		setButtonEnabled(R.id.button3, enabled);
	}

	protected void showFooterButton4(String title, View.OnClickListener listener) {
		showButton(R.id.button4, title, listener);
	}

	protected void setFooterButton4Enabled(boolean enabled) {
		setButtonEnabled(R.id.button4, enabled);
	}

	protected void showFooterButton5(String title, View.OnClickListener listener) {
		showButton(R.id.button5, title, listener);
	}

	protected void setFooterButton5Enabled(boolean enabled) {
		setButtonEnabled(R.id.button5, enabled);
	}

	protected void showFooterButton6(String title, View.OnClickListener listener) {
		showButton(R.id.button6, title, listener);
	}

	protected void setFooterButton6Enabled(boolean enabled) {
		setButtonEnabled(R.id.button6, enabled);
	}

	/**
	 * The layout must contain this button id and footerButtonPanel. Showing any one button also
	 * reveals the whole panel.
	 */
	private void showButton(int id, String title, View.OnClickListener listener) {
		Button button = (Button)findViewById(id);
		button.setText(title);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
		showFooterButtonPanel();
	}

	private void setButtonEnabled(int id, boolean enabled) {
		Button button = (Button)findViewById(id);
		button.setEnabled(enabled);
	}

	private void showFooterButtonPanel() {
		LinearLayout footerButtonPanel = (LinearLayout)findViewById(R.id.footerButtonPanel);
		footerButtonPanel.setVisibility(View.VISIBLE);
	}

	protected HeaderView getHeaderView() {
		return (HeaderView)findViewById(R.id.headerView);
	}

	/**
	 * Only one waiting dialog is kept; any previous one is dismissed first.
	 */
	protected void showWaitingDialog(DialogInterface.OnCancelListener listener) {
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}
		// Indeterminate and cancelable, so the back key cancels it and runs listener; touching
		// outside does not.
		_waitingDialog = ProgressDialog.show(this, null, getString(R.string.ProgressDialogMessage), true, true, listener);
		_waitingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * dismiss() does not run the cancel listener, while cancelWaitingDialog does. The field keeps
	 * the old dialog either way, so isWaitingDialogShowing relies on isShowing().
	 */
	protected void dismissWaitingDialog() {
		if (_waitingDialog != null) {
			_waitingDialog.dismiss();
		}
	}

	protected void cancelWaitingDialog() {
		if (_waitingDialog != null) {
			_waitingDialog.cancel();
		}
	}

	protected boolean isWaitingDialogShowing() {
		return _waitingDialog != null && _waitingDialog.isShowing();
	}

	protected void setWaitingDialogOnCancelListener(DialogInterface.OnCancelListener listener) {
		if (_waitingDialog != null) {
			_waitingDialog.setOnCancelListener(listener);
		}
	}

	protected void showErrorDialog(String message, View.OnClickListener clickListener) {
		if (_errorDialog != null) {
			_errorDialog.dismiss();
		}
		// If the activity's window is no longer valid, show() throws BadTokenException and the
		// error is dropped without being displayed.
		try {
			_errorDialog = new CustomDialog(this, "Oops");
			_errorDialog.showTextView(message);
			_errorDialog.setPrimaryButton("Ok", clickListener);
			_errorDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Loads the shared settings on first use and returns the same static instance afterwards.
	 */
	protected ApplicationSettings getApplicationSettings() {
		if (ApplicationSettings.getApplicationSettings() == null) {
			ApplicationSettings.load(this);
		}
		return ApplicationSettings.getApplicationSettings();
	}

	/**
	 * Every Log overload ends at Log.d, with the tag defaulting to TAG; numbers are converted with
	 * String.valueOf.
	 */
	protected void Log(String message) {
		Log(TAG, message);
	}

	protected void Log(String tag, String message) {
		Log.d(tag, message);
	}

	protected void Log(int value) {
		Log(TAG, value);
	}

	protected void Log(String tag, int value) {
		Log(tag, String.valueOf(value));
	}

	protected void Log(double value) {
		Log(TAG, value);
	}

	protected void Log(String tag, double value) {
		Log(tag, String.valueOf(value));
	}

	// Override to prevent BaseActivity from finishing
	protected boolean getShouldFinishIfNoInternetOrGPS() {
		// With the default of true, both onCreate and onResume finish the activity when internet
		// or GPS is missing.
		return true;
	}

	// Override to prevent authorization error
	protected boolean getShouldFinishIfNoUser() {
		// With the default of true, a missing user or authorization result finishes the activity
		// and runs the logout cleanup.
		return true;
	}
}
