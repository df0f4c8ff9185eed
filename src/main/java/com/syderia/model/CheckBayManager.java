/*
 * Singleton manager that asks the data service whether a bay name can take the user's permit,
 * using the shared BaseWebServiceManager flow. checkBay builds the JSON request, adds the user's
 * GPS position when the name looks like a space number, and starts a task unless one is already
 * running. The inherited onPostExecute then calls onSuccessfulResult or onFailedResult, which set
 * _errorMessage from the server's error codes and notify each listener.
 */
package com.syderia.model;

import android.content.Context;
import android.util.Log;

import com.syderia.Config;
import com.syderia.R;
import com.syderia.model.web.CheckBayJsonResult;
import com.syderia.model.web.CheckBayQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.viewcontrollers.ActivityHelper;

import org.json.JSONObject;

import java.util.Locale;

public class CheckBayManager extends BaseWebServiceManager<CheckBayJsonResult, CheckBayManagerListener>
{
    private static CheckBayManager _currentInstance;

    public static CheckBayManager getCurrentInstance()
    {
        // Created lazily on first call, with no locking.
        if(_currentInstance == null)
        {
            _currentInstance = new CheckBayManager();
        }

        return _currentInstance;
    }

	public boolean checkBay(String bayName, Context context)
	{
		if (Config.DISPLAY_DEBUG_MESSAGES)
			Log.d("closePermit", "tick");
		
		// A request already in flight counts as accepted: true is returned without starting
		// another, and listeners hear the running request's result.
		if (_worker != null)
			return true;
		
		User user = User.getCurrentUser();
		boolean spaceNumberEntered = false;

		// A name counts as a space number when it is shorter than 3 characters, or exactly 3
		// characters that parse as an int: "12" and "123" count, "A12" and "1234" do not.
		if (bayName.length() >= 3)
		{
			if (bayName.length() == 3)
			{
				try
				{
					Integer.parseInt(bayName);
                    spaceNumberEntered = true;
				}
                catch (Exception ex)
				{

				}
			}
		}
		else
		{
            spaceNumberEntered = true;
		}
		
		// Only space numbers need a location; without a fix a dialog is shown and false tells the
		// caller that nothing was sent.
		if (!user.hasCurrentLocation() && spaceNumberEntered)
        {
            ActivityHelper.displayCustomDialog(context, "Oops", "Please wait while the GPS gets a fix then try again.", "Ok", R.drawable.warn_icon);

            return false;
        }

        String locationJson = "";

        if (spaceNumberEntered)
        {
            // Locale.US keeps a dot as the decimal separator on any device locale, with six
            // decimals, e.g. 51.5 becomes 51.500000; the leading comma lets this text follow the
            // BayName value directly.
            locationJson = String.format(Locale.US, ", \"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}", user.getCurrentLocation().getLatitude(), user.getCurrentLocation().getLongitude());
        }

        // JSONObject.quote supplies the bay name's own surrounding quotes and escapes it, which is
        // why the template has no quotes around that placeholder.
        JsonRequest request = new JsonRequest(String.format("%s/CheckBay", Config.getSyderiaDataServicesUrl()), String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"BayName\":%s%s}", user.getAuthorizationResult().getSID(), user.getAuthorizationResult().getApplicationDetails(), JSONObject.quote(bayName), locationJson));

        if (Config.DISPLAY_DEBUG_MESSAGES)
            Log.d("searchRequest", request.getJsonBody());

        // The task reports back to this manager, and the inherited onPostExecute dispatches the
        // outcome.
        _worker = (CheckBayQueryServerAsyncTask) new CheckBayQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(request);

        if (Config.DISPLAY_DEBUG_MESSAGES)
            Log.d("closeRequest", request.getJsonBody());

        return true;
	}
	
	protected void onSuccessfulResult(CheckBayJsonResult result) 
	{
        Log.d(TAG, "onSuccessfulDeleteVehicleResult");

        for (CheckBayManagerListener listener : _listeners)
            listener.onSuccessfulResult(this);
    }

	protected void onFailedResult(CheckBayJsonResult result)
	{
        Log.d(TAG, "onFailedDeleteVehicleResult");

        if (result != null)
        {
            // Codes are checked in this order, so a result carrying several gets the first
            // matching message; any other code, or a null result, gets the unknown space/zone
            // message.
            if (result.getErrorByCode(11020) != null)
                _errorMessage = "Sorry, you cannot apply your permit to this space.\n\nPlease pay using another option.";
            else if (result.getErrorByCode(100) != null)
                _errorMessage = "Unknown space/zone entered. Please try again.";
            else if (result.getErrorByCode(1190) != null)
                _errorMessage = "Sorry, your current currency does not match the required currency for this space/zone.";
            else
                _errorMessage = "Unknown space/zone entered. Please try again.";
        }
        else
            _errorMessage = "Unknown space/zone entered. Please try again.";

        for (CheckBayManagerListener listener : _listeners)
            listener.onFailedResult(this);
    }
}
