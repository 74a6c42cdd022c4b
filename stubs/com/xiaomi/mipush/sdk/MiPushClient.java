/*
 * Stand-in/replacement for the Xiaomi push SDK (com.xiaomi.mipush.sdk.MiPushClient): no network.
 * clearNotification cancels the notification of that id, the one thing it does on the device.
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

public class MiPushClient {

	public static void clearNotification(Context context, int notifyId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
			manager.cancel(notifyId);
	}
}
