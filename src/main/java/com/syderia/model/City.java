/*
 * Holds a city's id and name read from the "Id" and "CityName" JSON keys; with a null object or a
 * missing key the fields stay null or are only partly set.
 */
package com.syderia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class City
{
	private String _id;
	public String getId()
	{
		return _id;
	}

	private String _name;
	public String getName()
	{
		return _name;
	}
	
	public City(JSONObject jsonObject)
	{
		if(jsonObject != null)
		{
			try
			{
				_id = jsonObject.getString("Id");
				_name = jsonObject.getString("CityName");
			}
            catch (JSONException e)
            {
                e.printStackTrace();
            }
		}
	}
}
