/*
 * Password-reset response with no fields beyond the base success and errors.
 */
package com.syderia.model.web;

public class ResetPasswordJsonResult extends JsonResult<ResetPasswordJsonResult> {

}
