/*
 * Reads a value from a JSONObject with a fallback. A missing or null key, or a value of the wrong
 * type, yields 0 or an empty string after the exception is printed, so callers never see
 * JSONException. getUStr also passes the string through ComUtils.unicodeToString.
 */
package com.velsalio.ecardkeyc.libs;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGet {
	public static int getInt(JSONObject data, String key){
		int iValue = 0;
		try{
			if(!data.isNull(key)){
				iValue = data.getInt(key);
			}
		}catch(JSONException e){
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return iValue;
	}
	public static String getStr(JSONObject data, String key){
		String SValue = "";
		try{
			if(!data.isNull(key)){
				SValue = data.getString(key);
			}
		}catch(JSONException e){
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return SValue;
	}	
	public static String getUStr(JSONObject data, String key){
		String SValue = "";
		try{
			if(!data.isNull(key)){
				SValue = ComUtils.unicodeToString(data.getString(key));
			}
		}catch(JSONException e){
			System.out.print(e.toString());
			e.printStackTrace();
		}
		return SValue;
	}
}
