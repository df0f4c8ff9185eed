/*
 * Holds one error's numeric code and message as read from a response; both are set once in the
 * constructor.
 */
package com.syderia.model.web;

/**
 * One entry of a response's Errors array.
 */
public class JsonError {

	private int _code;

	private String _message;

	public JsonError(int code, String message) {
		_code = code;
		_message = message;
	}

	public int getCode() { return _code; }

	public String getMessage() { return _message; }
}
