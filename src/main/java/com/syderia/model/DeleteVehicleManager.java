/*
 * Holds one shared manager that sends a delete-vehicle request to the data service and reports the
 * outcome to its registered listeners. deleteVehicle builds the JSON body from the current user's
 * session id and email, the application details and the vehicle id. It then starts a background
 * task with this manager as the task's listener. While the inherited _worker is set, new requests
 * are ignored. The success hook notifies every listener. The failure hook first picks an error
 * message and then notifies every listener.
 */
package com.syderia.model;

import android.util.Log;

import com.syderia.Config;
import com.syderia.model.web.DeleteVehicleQueryServerAsyncTask;
import com.syderia.model.web.JsonError;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.RemoveVehicleJsonResult;

/**
 * The shared instance is created on the first getCurrentInstance call and reused afterwards, so
 * listeners registered on it persist between requests.
 */
public class DeleteVehicleManager extends BaseWebServiceManager<RemoveVehicleJsonResult, DeleteVehicleManagerListener> {

    // ---------- static attributes ----------

    private static DeleteVehicleManager _currentInstance;

    // ---------- static methods ----------

    public static DeleteVehicleManager getCurrentInstance() {
        if (_currentInstance == null) {
            _currentInstance = new DeleteVehicleManager();
        }

        return _currentInstance;
    }

    // ---------- methods ----------

    public void deleteVehicle(String vehicleId) {
        // A call made while a request is still in flight is dropped, not queued, and the vehicle
        // id it carried is lost.
        if (_worker == null) {
            // UID carries the user's email. ApplicationDetails comes from Config here, not from
            // the authorization result.
            JsonRequest jsonRequest =  new JsonRequest(
                    String.format("%s/DeleteVehicle", Config.getSyderiaDataServicesUrl()),
                    String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\", \"UID\":\"%s\",\"VehicleId\":\"%s\"}",
                            User.getCurrentUser().getAuthorizationResult().getSID(),
                            Config.getApplicationDetails(),
                            User.getCurrentUser().getEmail(),
                            vehicleId
                    )
            );

            // the request body carries the session id, so only log it while debugging
            if (Config.DISPLAY_DEBUG_MESSAGES) Log.d("deleteVehicle", jsonRequest.getJsonBody());

            // The cast narrows the value returned by execute back to the concrete task type so it
            // can be stored in _worker.
            _worker = (DeleteVehicleQueryServerAsyncTask)new DeleteVehicleQueryServerAsyncTask()
                    .setQueryServerAsyncTaskListener(this)
                    .execute(jsonRequest);
        }
    }

    // ---------- QueryServerAsyncTaskNotificationListener ----------

    @Override
    protected void onSuccessfulResult(RemoveVehicleJsonResult result) {
        // The parsed result is not passed on; listeners receive the manager itself.
        for (DeleteVehicleManagerListener listener : _listeners) {
            listener.onSuccessfulDeleteVehicleResult(this);
        }
    }

    @Override
    protected void onFailedResult(RemoveVehicleJsonResult result) {
        // This generic message stays when result is null or carries no recognised error code.
        _errorMessage = "Failed to remove vehicle.";

        if (result != null) {
            for (JsonError error : result.getErrors()) {
                // Any error with code 11099 switches to the not-found message, so its position in
                // the error list does not matter.
                if (error.getCode() == 11099) {
                    _errorMessage = "Vehicle not found from the server.";
                }
            }
        }

        // Listeners are notified only after _errorMessage is final, so they can read the chosen
        // message.
        for (DeleteVehicleManagerListener listener : _listeners) {
            listener.onFailedDeleteVehicleResult(this);
        }
    }
}
