/*
 * Holds a currency's id and display code read from the "Id" and "DisplayCode" JSON keys. optString
 * returns an empty string for a missing key rather than throwing, and each value passes through
 * JsonResult.fromJsonString before it is stored.
 */
package com.syderia.model;

import com.syderia.model.web.JsonResult;

import org.json.JSONObject;

public class Currency
{
    private String _id;
    public String getId()
    {
        return _id;
    }

    private String _displayCode;
    public String getDisplayCode()
    {
        return _displayCode;
    }

    public Currency(JSONObject jsonObject)
    {
        try
        {
            _id = JsonResult.fromJsonString(jsonObject.optString("Id"));
            _displayCode = JsonResult.fromJsonString(jsonObject.optString("DisplayCode"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
