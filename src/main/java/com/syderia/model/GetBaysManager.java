/*
 * Fetches nearby bays for an application and a location, and hands the outcome to registered
 * listeners. getBays clears the last result, skips the request for a 0,0 location or while a task
 * is running, and otherwise starts a background task. The task reports to onPostExecute.
 * onPostExecute drops a stale task, clears _worker, and then sends the result to the success or
 * failure path. The success path stores the result before notifying listeners, so they can read it
 * through getResult or getBays. The shared instance must be supplied through setCurrentInstance.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.GetBaysJsonResult;
import com.syderia.model.web.GetBaysQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetBaysManager implements QueryServerAsyncTaskNotificationListener<GetBaysJsonResult> {

    // ---------- static attributes ----------

    private static GetBaysManager _currentInstance;


    // ---------- static methods ----------

    public static GetBaysManager getCurrentInstance() {
        // Nothing creates the instance here, so this returns null until setCurrentInstance has
        // been called.
        return _currentInstance;
    }

    public static void setCurrentInstance(GetBaysManager currentInstance) {
        _currentInstance = currentInstance;
    }


    // ---------- attributes (private) ----------

    private GetBaysQueryServerAsyncTask _worker;
    private String _errorMessage;
    private List<GetBaysManagerListener> _listeners = new ArrayList<>();
    private GetBaysJsonResult _result;
    /**
     * Set only when a request is actually sent, so it holds the location of the latest request
     * that went out.
     */
    private LatLng _lastUsedLocation;

    // ---------- accessors ----------

    public GetBaysJsonResult getResult() {
        return _result;
    }

    public List<String> getBays() {
        // Returns null both when no successful result is held and when the result carries no bay
        // list.
        return (_result != null && _result.getBays() != null) ? _result.getBays() : null;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    // ---------- listener liasons ----------

    public void addGetBaysManagerListener(GetBaysManagerListener listener) {
        // Adding a listener that is already registered has no effect, so each listener is notified
        // once per outcome.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeGetBaysManagerListener(GetBaysManagerListener listener) {
        _listeners.remove(listener);
    }


    // ---------- methods ----------

    public void stop() {
        // Forgets the running task without cancelling it, which lets the next getBays start a
        // fresh request. The old task still reports to onPostExecute when it completes.
        _worker = null;
    }

    public void getBays(String applicationId, LatLng location) {
        if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("GetBaysManager.getBays", "tick");
        // The previous result is cleared on every call, even when no request is sent, so getBays()
        // returns null until the next success.
        _result = null;

        if (_worker == null) {

            // A 0,0 location counts as having no position. The call then returns without a request
            // or any listener callback.
            if ((location.latitude != 0) || (location.longitude != 0)) {

                _lastUsedLocation = location;

                // JSON numbers always need a '.' as decimal separator
                String locationJson = String.format(Locale.US, "\"Location\":{\"Latitude\":%1.6f, \"Longitude\":%1.6f}",
                                                        location.latitude,
                                                        location.longitude);

                // The body asks for the first page of at most 5 bays within 250 metres of the
                // formatted location.
                JsonRequest jsonRequest =  new JsonRequest(
                        String.format("%s/GetBays", Config.getSyderiaDataServicesUrl()),
                        String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"Page\":0, \"PageSize\":5, \"ApplicationId\":\"%s\", %s, \"DistanceInMetres\":250}",
                                User.getCurrentUser().getAuthorizationResult().getSID(),
                                User.getCurrentUser().getAuthorizationResult().getApplicationDetails(),
                                applicationId,
                                locationJson)
                );


                if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("getBaysRequest", jsonRequest.getJsonBody());

                // The task reports back to this manager through onPostExecute.
                _worker = (GetBaysQueryServerAsyncTask) new GetBaysQueryServerAsyncTask()
                        .setQueryServerAsyncTaskListener(this)
                        .execute(jsonRequest);
            }
        }
    }

    // ---------- QueryServerAsyncTaskNotificationListener ----------

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetBaysJsonResult> worker) {
        // A task that stop() dropped while a newer request runs is ignored; the newer one reports.
        if (_worker != null && _worker != worker) {
            // A task that completes after stop() with no newer request running still passes this
            // check and is processed.
            return;
        }

        try {
            // _worker is cleared before get() so a new request can start even when reading the
            // result throws.
            _worker = null;
            // An exception from get() is caught below and reported as a failure with a null
            // result.
            GetBaysJsonResult result = worker.get();

            if (result != null) {
                Log.d("GetBaysJsonResult", result.getJsonString());

                if (result.getSuccess()) {
                    onSuccessfulResult(result);
                } else {
                    onFailedResult(result);
                }

                // Returning here stops the success or server-failure path from falling through to
                // the null-result failure call.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // there was a problem with the result from the server.
            // let onFail deal with this.
        }

        onFailedResult(null);
    }

    // ---------- general result methods ----------

    private void onSuccessfulResult(GetBaysJsonResult result) {
        Log.d("GetBaysManager.onSuccessfulDeleteVehicleResult", "tick");

        // The result is stored before the listener loop so listeners can read it through getResult
        // or getBays.
        _result = result;

        for (GetBaysManagerListener listener : _listeners) {
            listener.onSuccessfulResult(this);
        }
    }

    /**
     * This path does not set _errorMessage; listeners only learn that the request failed.
     */
    private void onFailedResult(GetBaysJsonResult result) {
        Log.d("GetBaysManager.onFailedDeleteVehicleResult", "tick");

        // there was a failure getting the results. notify outside listeners.
        for (GetBaysManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }

    /**
     * Returns null until a request has been sent with a non-zero location.
     */
    public LatLng getLastUsedLocation() {
        return _lastUsedLocation;
    }
}
