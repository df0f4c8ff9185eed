/*
 * Callbacks a DeleteVehicleManager fires on each listener, passing itself, when a delete request
 * succeeds or fails.
 */
package com.syderia.model;

public interface DeleteVehicleManagerListener extends BaseWebServiceManagerListener {

    void onSuccessfulDeleteVehicleResult(DeleteVehicleManager deleteVehicleManager);

    void onFailedDeleteVehicleResult(DeleteVehicleManager deleteVehicleManager);
}
