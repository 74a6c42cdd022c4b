/*
 * Handles each UMeng message that arrives in the UmengMsg extra. It reports the previous message
 * as dismissed, shows the new one through NotificationHelper, and then forwards it to the app's
 * MessageCallback. lastMessage is shared with UMengNotificationBroadcast, which nulls it on click.
 * Intents without the extra go straight to the default start behaviour.
 */
package cn.xiaoneng.xpush.pushumeng;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.xpush.PushManager;
import cn.xiaoneng.xpush.message.MessageCallback;
import cn.xiaoneng.xpush.notification.NotificationHelper;

import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UMengNotificationService extends Service {
	
	public static UMessage lastMessage = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String message = intent == null ? null : intent.getStringExtra("UmengMsg");
		if (message == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		try {
			Logger.info("umengpush", "UMengNotificationService # onStartCommand # intent: " +
					intent + "; flags: " + flags + "; startId: " + startId + "; message: " + message);
			JSONObject messageJson = new JSONObject(message);
			UMessage uMessage = new UMessage(messageJson);
			// Only one UMeng message is tracked at a time, so the one before this is reported
			// dismissed before handleMessage replaces it.
			if (lastMessage != null) {
				UTrack.getInstance(getApplicationContext()).setClearPrevMessage(true);
				UTrack.getInstance(getApplicationContext()).trackMsgDismissed(lastMessage);
			}
			handleMessage(uMessage);

			String userid = "", notificationContentTitle = "", notificationContentText = "";
			// msgtime stays 0 when the message has no extra object, but becomes the current time
			// when extra exists without a msgtime.
			Long msgtime = 0L;
			JSONObject extraJson = messageJson.optJSONObject("extra");
			if (extraJson != null) {
				userid = extraJson.optString("userid", "");
				msgtime = extraJson.optLong("msgtime", System.currentTimeMillis());
			}

			// handleMessage has already run by this point, so a message whose userid carries the
			// T2D marker is still shown as a notification but is not passed to the callback.
			if(userid!=null && !userid.isEmpty() && AppConfig.containsT2DMarker(userid)) {
				return super.onStartCommand(intent, flags, startId);
			}

			JSONObject textJson = messageJson.optJSONObject("body");
			if (textJson != null) {
				String content = textJson.optString("text","");
				// Splits on the full-width colon at most once. For example, "guest：hi：there" gives
				// the title "guest" and the text "hi：there". With no colon, the whole text becomes
				// the title and the text stays empty.
				String[] strs = content.split("：", 2);
				Logger.info("umengpush", "UMengNotificationService # onStartCommand # strs: " + strs);
				if (strs!= null && strs.length > 0) {
					notificationContentTitle = strs[0];
					if (strs.length > 1) {
						notificationContentText = strs[1];
					}
				}
			}
			MessageCallback pushCallback = PushManager.getMessageCallback();
			Logger.info("UMengNotificationService # onStartCommand # pushCallback: " + pushCallback);
			if(pushCallback != null) {
				pushCallback.onMessage(userid, "", notificationContentTitle, msgtime, 1, null, notificationContentText, "", "", null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void handleMessage(UMessage message) {
		lastMessage = message;
		// settingid is passed as the empty string so NotificationHelper's null check lets it
		// through; the count is 0 and only message.text is shown.
		NotificationHelper.showNotification(getApplicationContext(), 0, message.text, "", "", "", "");
		UTrack.getInstance(getApplicationContext()).trackMsgClick(message);
	}
	
}
