/*
 * Callbacks through which ClosePermitManager reports whether a permit session was closed.
 */
package com.syderia.model;

public interface ClosePermitManagerListener extends BaseWebServiceManagerListener
{
    void onSuccessfulClosePermit(ClosePermitManager manager);
    void onFailedClosePermit(ClosePermitManager manager);
}
