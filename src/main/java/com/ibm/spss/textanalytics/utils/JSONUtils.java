/*
 * Groups helpers that read typed values from a JSONObject.
 */
package com.ibm.spss.textanalytics.utils;

import com.ibm.json.java.JSONObject;

/**
 * JSON helpers.
 */
public class JSONUtils {

	/**
	 * Reads an int value. Parsed JSON numbers arrive as Long, values put by the code may be
	 * Integer; a String is parsed.
	 * @param obj the object
	 * @param key the key
	 * @return the value as an int, or 0 when the key is missing or null
	 * @throws NumberFormatException if the value is a String that is not a number
	 * @throws ClassCastException if the value is neither a Number nor a String
	 */
	public static int getInt(JSONObject obj, String key) {
		Object value = obj.get(key);
		if (value == null)
			return 0;
		// Surrounding spaces are ignored, so " 12 " gives 12.
		if (value instanceof String)
			return Integer.parseInt(((String) value).trim());
		// intValue narrows: a Double 2.7 gives 2, and a Long 4294967301 wraps to 5.
		return ((Number) value).intValue();
	}
}
