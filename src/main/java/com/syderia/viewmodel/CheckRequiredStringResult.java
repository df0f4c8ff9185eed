/*
 * Pairs a success flag with a string value; the constructor that takes only the flag stores an
 * empty string as the value.
 */
package com.syderia.viewmodel;

public class CheckRequiredStringResult {
    private String _value;
    private boolean _success;

    public CheckRequiredStringResult(boolean success)
    {
        _success = success;
        _value = "";
    }

    public CheckRequiredStringResult(boolean success, String value)
    {
        _success = success;
        _value = value;
    }

    public boolean getSuccess() { return _success; }
    public String getValue() { return _value; }
}
