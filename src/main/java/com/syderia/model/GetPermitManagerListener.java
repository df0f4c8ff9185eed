/*
 * Callbacks a GetPermitManager sends each listener after a permit lookup.
 */
package com.syderia.model;

public interface GetPermitManagerListener {

    void onSuccessfulResult(GetPermitManager manager);

    void onFailedResult(GetPermitManager manager);
}
