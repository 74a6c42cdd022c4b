/*
 * Stand-in/replacement for the UMeng push SDK's message (com.umeng.message.entity.UMessage): parses the push
 * message JSON: msg_id, display_type, body.{title,text,ticker,custom}, extra (a map of strings).
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

	public String msg_id;
	public String display_type;
	public String title;
	public String text;
	public String ticker;
	public String custom;
	public Map<String, String> extra;

	private final JSONObject raw;

	public UMessage(JSONObject json) throws JSONException {
		raw = json;
		msg_id = json.optString("msg_id", null);
		display_type = json.optString("display_type", null);
		JSONObject body = json.getJSONObject("body");
		title = body.optString("title", null);
		text = body.optString("text", null);
		ticker = body.optString("ticker", null);
		custom = body.optString("custom", null);
		JSONObject extraJson = json.optJSONObject("extra");
		if (extraJson != null) {
			extra = new HashMap<String, String>();
			Iterator<String> keys = extraJson.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				extra.put(key, extraJson.getString(key));
			}
		}
	}

	public JSONObject getRaw() {
		return raw;
	}
}
