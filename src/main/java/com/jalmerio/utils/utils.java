/*
 * Holds helpers for reading JSON text: getJSONType classifies a string by its first character, and
 * getJsonValue reads a string field with "" as the fallback.
 */
package com.jalmerio.utils;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * All of tool functions.
 */
public class utils {
	public enum JSON_TYPE {
		JSON_TYPE_OBJECT,
		JSON_TYPE_ARRAY,
		JSON_TYPE_ERROR
	}
	
	/**
	 * Detects the JSON type from the first character.
	 */
	public static JSON_TYPE getJSONType(String str) {
		if (TextUtils.isEmpty(str)) {
			return JSON_TYPE.JSON_TYPE_ERROR;
		}
		
		// Only the first character is checked, so "{abc" counts as an object and leading
		// whitespace gives JSON_TYPE_ERROR.
		char firstChar = str.charAt(0);
		
		if (firstChar == '{') {
			return JSON_TYPE.JSON_TYPE_OBJECT;
		} else if (firstChar == '[') { 
			return JSON_TYPE.JSON_TYPE_ARRAY;  
		} else {
			return JSON_TYPE.JSON_TYPE_ERROR;  
		}
	}
	
	/**
	 * Returns "" both when the key is absent and when reading it throws.
	 */
	public String getJsonValue(JSONObject jso, String name) { 
		String str = "";
		try {
			if(jso.has(name)) {
				str = jso.getString(name);
			} else {
				str = "";
			}
		} catch (Exception e) { 
			e.printStackTrace();
			str ="";
		}
		return str;
	}
}
