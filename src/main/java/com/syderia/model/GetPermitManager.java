/*
 * Looks up permit details on the data service for a given permit, bay and vehicle, and reports the
 * outcome to listeners. getPermitDetails starts a single background task only when none is
 * running. onPostExecute clears _worker and sends a successful result to storage and listeners.
 * Any other outcome goes to the failure path, which maps the first recognised error code to a
 * user-facing message before notifying listeners. The shared instance must be supplied through
 * setCurrentInstance.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.GetPermitJsonResult;
import com.syderia.model.web.GetPermitQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class GetPermitManager implements QueryServerAsyncTaskNotificationListener<GetPermitJsonResult> {

    // ---------- static attributes ----------

    private static GetPermitManager _currentInstance;


    // ---------- static methods ----------

    public static GetPermitManager getCurrentInstance() {
        // Returns null until setCurrentInstance has been called.
        return _currentInstance;
    }

    public static void setCurrentInstance(GetPermitManager currentInstance) {
        _currentInstance = currentInstance;
    }


    // ---------- attributes (private) ----------

    private GetPermitQueryServerAsyncTask _worker;
    private String _errorMessage;
    private List<GetPermitManagerListener> _listeners = new ArrayList<>();
    private GetPermitJsonResult _result;


    // ---------- accessors ----------

    public GetPermitJsonResult getResult() {
        return _result;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }


    // ---------- listener liasons ----------

    public void addGetPermitManagerListener(GetPermitManagerListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeGetPermitManagerListener(GetPermitManagerListener listener) {
        _listeners.remove(listener);
    }


    // ---------- methods ----------

    public void stop() {
        // Forgets the running task without cancelling it. Its completion still reaches
        // onPostExecute and is processed.
        _worker = null;
    }

    public void getPermitDetails(Permit permit) {
        if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("GetPermitManager.getPermitDetails", "tick");

        // While a task runs, calls are ignored and the permit passed in is not used.
        if (_worker == null) {

            // The prefix goes into the body as a bare JSON number through %d, while the permit
            // number is quoted as a string.
            int prefix = permit.getPrefix();
            String permitNumber = permit.getPermitNumber();

            // The permit must have bay details and a vehicle, because their unique name and
            // licence plate are read here.
            JsonRequest jsonRequest =  new JsonRequest(
                    String.format("%s/GetPermit", Config.getSyderiaDataServicesUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"PermitPrefix\":%d,\"PermitNumber\":\"%s\", \"UniqueName\":\"%s\", \"VehicleRegistrationNumber\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                            prefix,
                            permitNumber,
                            permit.getBayDetails().getUniqueName(),
                            permit.getVehicle().getLicensePlate()
                    )
            );

            if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("getPermitDetails", jsonRequest.getJsonBody());

            _worker = (GetPermitQueryServerAsyncTask) new GetPermitQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }


    // ---------- QueryServerAsyncTaskNotificationListener ----------

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetPermitJsonResult> worker) {
        // This handler does not compare the worker with _worker, so every completed task is
        // handled, including one whose manager was stopped.
        try {
            // _worker is cleared first so the next request can start even if get() throws.
            _worker = null;
            GetPermitJsonResult result = worker.get();

            if (result != null) {
                Log.d("GetPermitJsonResult", result.getJsonString());

                if (result.getSuccess()) {
                    onSuccessfulResult(result);
                } else {
                    onFailedResult(result);
                }

                // Returning here stops the handled result from falling through to the null-result
                // failure call.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // there was a problem with the result from the server.
            // let onFail deal with this.
        }

        onFailedResult(null);
    }

    private void onSuccessfulResult(GetPermitJsonResult result) {
        Log.d("GetPermitManager.onSuccessfulDeleteVehicleResult", "tick");

        // _result is replaced only on success, so after a failure getResult still returns the last
        // successful result.
        _result = result;

        for (GetPermitManagerListener listener : _listeners) {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedResult(GetPermitJsonResult result) {
        Log.d("GetPermitManager.onFailedDeleteVehicleResult", "tick");

        // Codes are checked in a fixed order and the first match wins. For example, a result
        // carrying both 11042 and 11010 gets the region message.
        if (result == null) {
            _errorMessage = "There was a problem retrieving your permit details.";
        } else if (result.getErrorByCode(11014) != null) {
            _errorMessage = "Sorry, you cannot apply your permit to this space.";
        } else if (result.getErrorByCode(11042) != null) {
            _errorMessage = "Sorry, you cannot apply your permit to this region.";
        } else if (result.getErrorByCode(11010) != null) {
            _errorMessage = "Sorry, this permit does not exist.";
        } else if (result.getErrorByCode(11043) != null) {
            _errorMessage = "Sorry, you cannot apply you permit during this time. Please try again later.";
        } else if (result.getErrorByCode(11044) != null) {
            _errorMessage = "Sorry, this vehicle is not registered to this permit.";
        } else {
            // A result without any of the listed codes gets the same generic message as a missing
            // result.
            _errorMessage = "There was a problem retrieving your permit details.";
        }

        // there was a failure getting the results. notify outside listeners.
        for (GetPermitManagerListener listener : _listeners) {
            // Listeners are notified after _errorMessage is set, so they can read it through
            // getErrorMessage.
            listener.onFailedResult(this);
        }
    }
}
