/*
 * Stand-in/replacement for the UMeng push SDK's message (com.umeng.message.entity.UMessage): parses the push
 * message JSON; the project reads body.text.
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

	public String text;

	public UMessage(JSONObject json) throws JSONException {
		text = json.getJSONObject("body").optString("text", null);
	}
}
