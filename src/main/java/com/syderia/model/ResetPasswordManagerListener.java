/*
 * Callbacks ResetPasswordManager makes when a password reset succeeds or fails.
 */
package com.syderia.model;

public interface ResetPasswordManagerListener extends BaseWebServiceManagerListener
{
    void onSuccessfulResult(ResetPasswordManager resetPasswordManager);
    void onFailedResult(ResetPasswordManager resetPasswordManager);
}
