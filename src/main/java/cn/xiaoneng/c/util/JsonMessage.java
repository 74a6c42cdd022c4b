/*
 * Wraps a JSON object of the form {"method": ..., "params": [...]}, either parsed from a string or
 * built from a method name and parameters, and renders it back with toString.
 */
package cn.xiaoneng.c.util;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.xiaoneng.log.Logger;

public class JsonMessage { // mqtt信息json格式转换
	private JSONObject json;
	private String method;
	private JSONArray params;

	/**
	 * A null, empty or invalid string leaves every field null. A missing "method" or "params" key
	 * throws at that getter, so the fields after it stay null.
	 */
	public JsonMessage(String json_string) {
		if (json_string == null) {
			return;
		}
		if (json_string.length() <= 0) {
			return;
		}
		try {
			json = new JSONObject(json_string);
			if (json == null) {
				return;
			}
			method = json.getString("method");
			JSONArray par = json.getJSONArray("params");
			if (par == null) {
				return;
			}
			params = par;
		} catch (Exception e) {
			Log.w("", "Exception :" + e.toString());
		}
	}

	/**
	 * The building constructors fill only json, so getMethod and getParams return null; a null or
	 * empty method leaves out the "method" key.
	 */
	public JsonMessage(String method, String[] s) {
		try {
			json = new JSONObject();
			if (json == null) {
				return;
			}
			if (method != null && method.length() > 0) {
				json.put("method", method);
			}
			json.put("params", new JSONArray(Arrays.asList(s)));
		} catch (Exception e) {
			Logger.error("Exception MQTTJSON", e.toString());
		}
	}

	public JsonMessage(String method, JSONArray jsa) {
		try {
			json = new JSONObject();
			if (json == null) {
				return;
			}
			if (method != null && method.length() > 0) {
				json.put("method", method);
			}
			json.put("params", jsa);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMethod() {
		return method;
	}

	public JSONArray getParams() {
		return params;
	}

	/**
	 * json is null after null or empty input, so this needs a parsed or built object.
	 */
	public String toString() {
		return json.toString();
	}
}
