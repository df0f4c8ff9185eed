/*
 * Base type for every server response. loadJson parses the text and records the Success flag and
 * the error list, and it calls the onParse hook only on success. Subclasses override that hook to
 * read their own fields, so they must not read them in a constructor. The static helpers convert
 * raw JSON string values into dates, numbers and booleans, treating missing, empty or the literal
 * text null as null, zero or false.
 */
package com.syderia.model.web;

import com.google.android.gms.maps.model.Polygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResult<T> {

	private String _jsonString;
	
	private JSONObject _json;
	
	private boolean _success;

	public JSONObject getJson() { return _json; }
	
	/**
	 * Starts empty so that getErrors and getErrorByCode work before any load; loadJson replaces it
	 * on each call.
	 */
	private List<JsonError> _errors = new ArrayList<JsonError>();

	public void loadJson(String jsonString) {
		
		try {
			
			_jsonString = jsonString;

			_json = new JSONObject(_jsonString);
			// Success is stored before Errors is read, so a missing Errors array ends loading
			// silently before onParse, while getSuccess can still report true.
			_success = _json.getBoolean("Success");

			_errors = new ArrayList<JsonError>();

			JSONArray jsonErrors = _json.getJSONArray("Errors");
			if (jsonErrors != null && jsonErrors.length() > 0) {
				for (int e = 0; e < jsonErrors.length(); e++) {
					JSONObject jsonError = jsonErrors.getJSONObject(e);
					_errors.add(
							new JsonError((int)jsonError.getLong("Code"), jsonError.getString("Message")));
				}
			}

			// Subclass fields are filled only on success; otherwise their getters return unset
			// values.
			if (_success) {
				onParse();
			}
			
		} catch (JSONException e) {
		}
		
	}

	public String getJsonString() { return _jsonString; }

	public boolean getSuccess() { return _json != null && _success; }

	public List<JsonError> getErrors() { return _errors;}

	/**
	 * Returns the first error with a matching code, or null when none matches.
	 */
	public JsonError getErrorByCode(int code) {
		for (JsonError error : _errors) {
			if (error.getCode() == code) {
				return error;
			}
		}
		return null;
	}

	protected void onParse() {
		
	}
	
	/**
	 * Strips the /Date( and )/ wrapper and reads the rest as epoch milliseconds, so /Date(1500)/
	 * gives 1500 ms. Any suffix makes Long.parseLong throw NumberFormatException, which reaches
	 * the caller.
	 */
	public static Date fromJsonDate(String jsonDate) {

		if (jsonDate != null && !jsonDate.equals("null") && !jsonDate.isEmpty()) {
			
			jsonDate = jsonDate.replace("/Date(", "").replace(")/", "");
			
			return new Date(Long.parseLong(jsonDate));
			
		}
		
		return null;
		
	}

	public static String fromJsonString(String json) {
		
		if (json != null && !json.equals("null") && !json.isEmpty()) {

			return json;

		}

		return null;

	}

	/**
	 * Like fromJsonDate, but accepts a signed hours-and-minutes offset after the millisecond count
	 * and shifts the instant by it. For /Date(1000-0130)/ the offset is 1 plus 30/60, which is 1.5
	 * hours or 5400000 ms, so the result is 1000 minus 5400000. A + offset is added instead.
	 */
	public static Date fromLocalJsonDate(String jsonDate) {

		if (jsonDate != null && !jsonDate.equals("null") && !jsonDate.isEmpty()) {
			
			jsonDate = jsonDate.replace("/Date(", "").replace(")/", "");
			
			if (jsonDate.contains("-")) {

				String[] jsonDateArray = jsonDate.split("-");
				
				// Hours are the first two characters and minutes are the rest; parseDouble throws
				// if either part is empty.
				String timezoneHours = jsonDateArray[1].substring(0, 2);
				
				String timezoneMinutes = jsonDateArray[1].substring(2);
				
				Double timeZoneOffsetInHours = Double.parseDouble(timezoneHours) + (Double.parseDouble(timezoneMinutes) / 60);

				Double timeZoneOffsetInMilliseconds = (timeZoneOffsetInHours * 60 * 60 * 1000);
				
				return new Date(Long.parseLong(jsonDateArray[0]) - timeZoneOffsetInMilliseconds.longValue());
				
			} else if (jsonDate.contains("+")) {

				String[] jsonDateArray = jsonDate.split("\\+");
				
				String timezoneHours = jsonDateArray[1].substring(0, 2);
				
				String timezoneMinutes = jsonDateArray[1].substring(2);
				
				Double timeZoneOffsetInHours = Double.parseDouble(timezoneHours) + (Double.parseDouble(timezoneMinutes) / 60);

				Double timeZoneOffsetInMilliseconds = (timeZoneOffsetInHours * 60 * 60 * 1000);
				
				return new Date(Long.parseLong(jsonDateArray[0]) + timeZoneOffsetInMilliseconds.longValue());
				
			} else {
				
				return new Date(Long.parseLong(jsonDate));
				
			}
			
		}

		return null;
		
	}
	
	/**
	 * Shifts by the offset as fromLocalJsonDate does, formats the instant as GMT wall-clock text,
	 * then parses that text in the default time zone, so the Date shows the GMT clock reading when
	 * displayed locally. Both formatters use default-locale month names, so they agree. The round
	 * trip drops milliseconds, and a failure in it prints the error and returns null. Without an
	 * offset, the raw milliseconds are returned unchanged.
	 */
	public static Date fromUTCJsonDate(String jsonDate) {

		if (jsonDate != null && !jsonDate.equals("null") && !jsonDate.isEmpty()) {
			
			jsonDate = jsonDate.replace("/Date(", "").replace(")/", "");
			
			if (jsonDate.contains("-")) {

				String[] jsonDateArray = jsonDate.split("-");
				
				String timezoneHours = jsonDateArray[1].substring(0, 2);
				
				String timezoneMinutes = jsonDateArray[1].substring(2);
				
				Double timeZoneOffsetInHours = Double.parseDouble(timezoneHours) + (Double.parseDouble(timezoneMinutes) / 60);

				Double timeZoneOffsetInMilliseconds = (timeZoneOffsetInHours * 60 * 60 * 1000);
				
				try {
					
		            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		            sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		            Date timezoneCorrectedDate = new Date(Long.parseLong(jsonDateArray[0]) - timeZoneOffsetInMilliseconds.longValue());
		            final String utcTimeformattedDate = sdf1.format(timezoneCorrectedDate);
		            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		            
		            return sdf2.parse(utcTimeformattedDate);

				} catch(Exception e) { 
					
					e.printStackTrace();
				
					return null;
					
				}
				
			} else if (jsonDate.contains("+")) {

				String[] jsonDateArray = jsonDate.split("\\+");
				
				String timezoneHours = jsonDateArray[1].substring(0, 2);
				
				String timezoneMinutes = jsonDateArray[1].substring(2);
				
				Double timeZoneOffsetInHours = Double.parseDouble(timezoneHours) + (Double.parseDouble(timezoneMinutes) / 60);

				Double timeZoneOffsetInMilliseconds = (timeZoneOffsetInHours * 60 * 60 * 1000);
				
				try {
					
		            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		            sdf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		            Date timezoneCorrectedDate = new Date(Long.parseLong(jsonDateArray[0]) + timeZoneOffsetInMilliseconds.longValue());
		            final String utcTimeformattedDate = sdf1.format(timezoneCorrectedDate);
		            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		            
		            return sdf2.parse(utcTimeformattedDate);

				} catch(Exception e) { 
					
					e.printStackTrace();
				
					return null;
					
				}
				
			} else {
				
				return new Date(Long.parseLong(jsonDate));
				
			}
			
		}

		return null;
		
	}
	
	/**
	 * Only a case-insensitive true gives true; any other text, or a missing or null value, gives
	 * false.
	 */
	public static boolean fromJsonBoolean(String boolValue) {
		
		if (boolValue != null && !boolValue.equals("null") && !boolValue.isEmpty()) {

			return Boolean.parseBoolean(boolValue);

		}
		
		return false;

	}

	/**
	 * Missing, empty or null text gives 0.00; non-numeric text throws NumberFormatException to the
	 * caller.
	 */
	public static double fromJsonDouble(String doubleValue) {
		
		if (doubleValue != null && !doubleValue.equals("null") && !doubleValue.isEmpty()) {

			return Double.parseDouble(doubleValue);

		}
		
		return 0.00;

	}
	
	/**
	 * Same fallbacks as fromJsonDouble, returning 0.
	 */
	public static int fromJsonInteger(String intValue) {
		
		if (intValue != null && !intValue.equals("null") && !intValue.isEmpty()) {

			return Integer.parseInt(intValue);

		}
		
		return 0;

	}

	public static long fromJsonLong(String longValue) {
		
		if (longValue != null && !longValue.equals("null") && !longValue.isEmpty()) {

			return Long.parseLong(longValue);

		}
		
		return 0;

	}

	public static Polygon fromJsonPolygon(String polygonValue) {
		
		return null;
		
	}
	
}
