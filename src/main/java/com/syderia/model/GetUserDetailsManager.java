/*
 * Requests the current user's account details from the data service and reports the outcome to
 * listeners. getUserDetails starts a background task only when none is running. onPostExecute
 * accepts only the task that is still stored in _worker. It clears the user's refresh flag, then
 * routes the result to the success path, which stores it, or to the failure path, which sets a
 * fixed message. The shared instance must be supplied through setCurrentInstance.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.GetUserDetailsJsonResult;
import com.syderia.model.web.GetUserDetailsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;

import java.util.ArrayList;
import java.util.List;

public class GetUserDetailsManager implements QueryServerAsyncTaskNotificationListener<GetUserDetailsJsonResult> {

    // ---------- static attributes ----------

    private static GetUserDetailsManager _currentInstance;

    // ---------- static methods ----------

    public static GetUserDetailsManager getCurrentInstance() {
        return _currentInstance;
    }

    public static void setCurrentInstance(GetUserDetailsManager currentInstance) {
        _currentInstance = currentInstance;
    }

    // ---------- attributes (private) ----------

    private GetUserDetailsQueryServerAsyncTask _worker;
    private String _errorMessage;
    private List<GetUserDetailsManagerListener> _listeners = new ArrayList<>();
    private GetUserDetailsJsonResult _result;

    /**
     * Used as the log tag for this manager's messages.
     */
    private final String TAG = GetUserDetailsManager.class.getSimpleName();

    // ---------- accessors ----------

    public GetUserDetailsJsonResult getResult() {
        return _result;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    // ---------- listener liaisons ----------

    public void addGetUserDetailsManagerListener(GetUserDetailsManagerListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeGetUserDetailsManagerListener(GetUserDetailsManagerListener listener) {
        _listeners.remove(listener);
    }

    // ---------- methods ----------

    public void stop() {
        // Forgets the running task without cancelling it. Because onPostExecute requires the
        // worker to equal _worker, that task's later completion is ignored.
        _worker = null;
    }

    public void getUserDetails() {
        if (Config.DISPLAY_DEBUG_MESSAGES) Log.d(TAG, "getUserDetails");

        // While a task runs, further calls are ignored.
        if (_worker == null) {
            JsonRequest jsonRequest =  new JsonRequest(
                    String.format("%s/GetPublicUserAccountDetails", Config.getSyderiaDataServicesUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            User.getCurrentUser().getAuthorizationResult().getApplicationDetails()
                    )
            );

            if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("userDetailsRequest", jsonRequest.getJsonBody());

            _worker = (GetUserDetailsQueryServerAsyncTask) new GetUserDetailsQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }

    // ---------- QueryServerAsyncTaskNotificationListener ----------

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetUserDetailsJsonResult> worker) {
        // A task that stop() dropped, perhaps for a newer request, is ignored.
        if (_worker != worker)
            return;

        // The refresh flag is cleared for every accepted completion, whether it succeeds or fails,
        // and before the result is read.
        User.getCurrentUser().setNeedToRefreshExtendedDetails(false);

        try {
            // _worker is cleared before get() so a throwing get() still frees the manager for the
            // next request.
            _worker = null;
            GetUserDetailsJsonResult result = worker.get();

            if (result != null) {
                Log.d("GetUserDetailsResult", result.getJsonString());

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

    private void onSuccessfulResult(GetUserDetailsJsonResult result) {
        Log.d(TAG, "onSuccessfulDeleteVehicleResult");

        // Stored before listeners are called so they can read it through getResult.
        _result = result;

        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without disturbing this loop.
        for (GetUserDetailsManagerListener listener : new ArrayList<>(_listeners)) {
            listener.onSuccessfulResult(this);
        }
    }

    private void onFailedResult(GetUserDetailsJsonResult result) {
        Log.d(TAG, "onFailedDeleteVehicleResult");

        // One fixed message is used whatever the result holds, including a null result.
        _errorMessage = "There was a problem retrieving your user details.";

        // there was a failure getting the results. notify outside listeners.
        for (GetUserDetailsManagerListener listener : _listeners) {
            listener.onFailedResult(this);
        }
    }
}
