/*
 * Runs one server request at a time for the ad account user profile and tells registered listeners
 * how it ended. getAdAccountUserProfile builds a JSON body from the current user's SID and
 * application details plus an optional location, and starts an async task only when no worker is
 * set. The task calls back onPostExecute, which clears the worker and sends the parsed result to
 * onSuccessfulResult or onFailedResult. Both store the outcome on the shared instance, so screens
 * can read getResult and getErrorMessage later; stop() clears the worker so that a new request can
 * start.
 */
package com.elvaria.model;

import android.util.Log;

import com.elvaria.model.web.GetAdAccountUserProfileJsonResult;
import com.elvaria.model.web.GetAdAccountUserProfileQueryServerAsyncTask;
import com.syderia.Config;
import com.syderia.model.User;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetAdAccountUserProfileManager implements QueryServerAsyncTaskNotificationListener<GetAdAccountUserProfileJsonResult> {
	private static GetAdAccountUserProfileManager _currentInstance;

	private List<GetAdAccountUserProfileManagerListener> _listeners = new ArrayList<GetAdAccountUserProfileManagerListener>();

	private GetAdAccountUserProfileQueryServerAsyncTask _worker;

	private GetAdAccountUserProfileJsonResult _result;

	private String _errorMessage;

	/**
	 * Created on first use and not synchronized, so it is meant to be reached from the UI thread.
	 */
	public static GetAdAccountUserProfileManager getCurrentInstance() {
		if (_currentInstance == null) {
			_currentInstance = new GetAdAccountUserProfileManager();
		}

		return _currentInstance;
	}

	public GetAdAccountUserProfileManager() {
	}

	public GetAdAccountUserProfileJsonResult getResult() {
		return _result;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Adding a listener that is already present does nothing, so each listener is told about each
	 * result once.
	 */
	public void addGetAdAccountUserProfileManagerListener(GetAdAccountUserProfileManagerListener listener) {
		if (_listeners.contains(listener) == false) {
			_listeners.add(listener);
		}
	}

	public void removeGetAdAccountUserProfileManagerListener(GetAdAccountUserProfileManagerListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Clears the worker without cancelling the task. When that task finishes, onPostExecute
	 * reports it as a failure with no result unless a newer request runs by then, and the next
	 * call can start a new request.
	 */
	public void stop() {
		_worker = null;
	}

	public void getAdAccountUserProfile(LatLng mobileLatLng) {
		// While a request is in flight, a second call is dropped rather than queued; callers still
		// get that first request's outcome if they are registered.
		if (_worker == null) {
			if (Config.DISPLAY_DEBUG_MESSAGES) {
				Log.d("GetAdAccountUserProfileManager.getAdAccountUserProfile", "tick");
			}

			String locationJson = "";

			// Locale.US keeps the decimal point a dot; with six places, 51.5 and -0.12 become
			// "Latitude":51.500000, "Longitude":-0.120000. A null position leaves the Location
			// member out.
			if (mobileLatLng != null) {
				locationJson = String.format(Locale.US, ", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}",
						mobileLatLng.latitude, mobileLatLng.longitude);
			}

			// Needs a current user with an authorization result; the body has the shape
			// {"SID":"…", "ApplicationDetails":"…", "Location":{…}}.
			JsonRequest request = new JsonRequest(
				String.format("%s/GetAdAccountUserProfile", Config.getSyderiaDataServicesUrl()),
				String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"%s}",
					User.getCurrentUser().getAuthorizationResult().getSID(),
					User.getCurrentUser().getAuthorizationResult().getApplicationDetails(), locationJson));

			if (Config.DISPLAY_DEBUG_MESSAGES) {
				Log.d("getAdAccountUserProfileRequest", request.getJsonBody());
			}

			_worker = (GetAdAccountUserProfileQueryServerAsyncTask) new GetAdAccountUserProfileQueryServerAsyncTask()
				.setQueryServerAsyncTaskListener(this).execute(request);
		}
	}

	@Override
	public void onPostExecute(QueryServerAsyncTask<GetAdAccountUserProfileJsonResult> task) {
		// A task that stop() dropped while a newer request runs is ignored; the newer one reports.
		if (_worker != null && _worker != task) {
			return;
		}

		if (_worker != null) {
			try {
				// Clearing the worker before listeners run lets a listener start a new request
				// from inside its callback.
				_worker = null;
				// The task has already finished, so get() returns without waiting; any exception
				// falls through to the generic failure below.
				GetAdAccountUserProfileJsonResult result = task.get();

				if (result != null) {
					if (Config.DISPLAY_DEBUG_MESSAGES) {
						Log.d("GetAdAccountUserProfileJsonResult", result.getJsonString());
					}

					if (result.getSuccess() == true) {
						onSuccessfulResult(result);
						return;
					} else {
						onFailedResult(result);
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// If we are here, there was an error
		onFailedResult(null);
	}

	private void onSuccessfulResult(GetAdAccountUserProfileJsonResult result) {
		_result = result;

		for (GetAdAccountUserProfileManagerListener listener : _listeners) {
			listener.onSuccessfulResult(this);
		}
	}

	/**
	 * _result takes the failed result or null, so getResult() reflects the latest outcome, not the
	 * latest success.
	 */
	private void onFailedResult(GetAdAccountUserProfileJsonResult result) {
		_result = result;
		_errorMessage = "An error occurred. Please try again.";

		if (result != null && result.getErrors() != null) {
			// Error code 11041 replaces the generic message with a specific one; any other code
			// keeps the generic text.
			if (result.getErrorByCode(11041) != null) {
				_errorMessage = "There was a problem getting your ad account details.";
			}
		}

		for (GetAdAccountUserProfileManagerListener listener : _listeners) {
			listener.onFailedResult(this);
		}
	}
}
