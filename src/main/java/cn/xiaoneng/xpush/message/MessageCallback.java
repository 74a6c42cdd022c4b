/*
 * A single method delivers every field of a pushed message at once: a JSON payload, raw content,
 * extras and a map of custom string values.
 */
package cn.xiaoneng.xpush.message;

import java.util.Map;

import org.json.JSONObject;

/**
 * 消息到来的回调接口，SDK用来通知app有消息到来。
 */
public interface MessageCallback {
	public void onMessage(String msgKey, String encryptAppKey, String title,
			long time, int type, JSONObject data, String content, String extras,
			String action, Map<String, String> customContent);
}
