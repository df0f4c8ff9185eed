/*
 * Callbacks through which CheckBayManager reports each bay check's outcome.
 */
package com.syderia.model;

public interface CheckBayManagerListener extends BaseWebServiceManagerListener
{
    void onSuccessfulResult(CheckBayManager manager);

    void onFailedResult(CheckBayManager manager);
}
