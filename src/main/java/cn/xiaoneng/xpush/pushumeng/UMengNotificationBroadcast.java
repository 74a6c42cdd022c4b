/*
 * Receives UMeng notification click and dismiss events and reports them to UTrack. The MSG extra
 * is parsed into a UMessage. ACTION 10 is a click: it also nulls
 * UMengNotificationService.lastMessage, so the service will not later report that message as
 * dismissed. ACTION 11 reports a dismissal. Any other action does nothing, and JSON that cannot be
 * parsed ends in a printed stack trace.
 */
package cn.xiaoneng.xpush.pushumeng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.log.Logger;

import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UMengNotificationBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("MSG");
		int action = intent.getIntExtra("ACTION", -1);
		try {
			Logger.info("umengpush", "UMengNotificationBroadcast # onReceive # context: " +
					context + "; intent: " + intent + "; message: " + message + "; action: " + action);
			JSONObject messageJson = new JSONObject(message); 
			UMessage uMessage = new UMessage(messageJson);
			switch (action) {
			case 10:
				Logger.info("UMengNotificationBroadcast click notification");
				UTrack.getInstance(context).setClearPrevMessage(true);
				//该参数设置为true表示通知点击后将自动清除之前显示的旧通知
				UMengNotificationService.lastMessage = null;
				UTrack.getInstance(context).trackMsgClick(uMessage);
				break;
			case 11:
				Logger.info("UMengNotificationBroadcast dismiss notification");
				UTrack.getInstance(context).setClearPrevMessage(true);
				UTrack.getInstance(context).trackMsgDismissed(uMessage);
				break;
			default:
				break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
}
