/*
 * Callbacks a TopUpAccountManager uses to report a top-up's outcome.
 */
package com.syderia.model;

public interface TopUpAccountManagerListener {
    void onSuccessfulResult(TopUpAccountManager sender);
    void onFailedResult(TopUpAccountManager sender);
}
