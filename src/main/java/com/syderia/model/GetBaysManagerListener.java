/*
 * Callbacks a GetBaysManager sends each listener after a bay query.
 */
package com.syderia.model;

public interface GetBaysManagerListener {

    void onSuccessfulResult(GetBaysManager manager);

    void onFailedResult(GetBaysManager manager);
}
