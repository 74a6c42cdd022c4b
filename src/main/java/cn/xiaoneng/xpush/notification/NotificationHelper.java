/*
 * Shows one system notification for each incoming chat message and remembers the last setting id
 * and count. showNotification fills shared static state on first use: the title, the icon, the
 * NotificationManager and, on Android O and later, the channel. It then builds an Intent with the
 * message details, wraps it as an activity or broadcast PendingIntent, and posts it under a
 * running counter. clearNotifications resets the remembered values and cancels every notification
 * through that manager.
 */
package cn.xiaoneng.xpush.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.xpush.push.PrefsStore;

public class NotificationHelper {
	
	/**
	 * Running value used for PendingIntent request codes and notification ids; see the increments
	 * at the end of showNotification.
	 */
	private static int notificationCounter = 1;
	private static NotificationManager notificationManager = null;
	private static String settingId = null;
	private static int msgCount = 0;
	
	private static String appTitle = null;
	private static int iconResId = 0;

	public static void showNotification(Context context, int msgCount, String msgTxt, String settingid, String settingname, String uname, String uNums) {
		try {
			Logger.info("msgCountNumber: " + msgCount + "; contentText: " + msgTxt + "; settingid: " + settingid + "; settingname: " + settingname + "; uname: " + uname + "; numbers: " + uNums);
			// A null settingid drops the message and shows nothing, while an empty string passes
			// this check.
			if (settingid == null) return;
			// A stored preference wins for the title and icon; otherwise the app label or app icon
			// is used. The value is cached for the process once it is non-empty or non-zero.
			if(appTitle == null || appTitle.trim().length() == 0){
				appTitle = PrefsStore.getString(context, "notificationShowTitleHead", null);
				if(appTitle == null || appTitle.trim().length() == 0){
					appTitle = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();//取应用程序名
				}
			}
			if(iconResId == 0){
				iconResId = PrefsStore.getInt(context, "notificationShowIconId", 0);
				if(iconResId == 0){
					iconResId = context.getApplicationInfo().icon;//取应用程序图标
				}
			}
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				if (notificationManager == null) {
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationChannel mChannel = new NotificationChannel("channel_xiaonengkf", "客服消息推送", NotificationManager.IMPORTANCE_DEFAULT);
					notificationManager.createNotificationChannel(mChannel);
				}
			}else {
				if(notificationManager== null){
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
			}
			String clickToActivity = PrefsStore.getString(context, "notificationClickToActivity", null);
			Intent intent = new Intent("cn.xiaoneng.xpush.service");
			intent.putExtra("XPushAction", "onClickXNIM");//标识"点击通知"事件
			// The literal string "null" counts as unset. If Class.forName fails for the name,
			// control lands in the catch and no notification is shown.
			if (clickToActivity != null && !"null".equals(clickToActivity)) {
				intent.setClass(AppConfig.application.getApplicationContext(), Class.forName(clickToActivity));
				intent.putExtra("onClickClass",clickToActivity);
			}
			intent.putExtra("extraId",settingid);
			intent.putExtra("extraName",settingname);
			intent.putExtra("extraUname",uname);
			intent.putExtra("extraMsg",msgTxt);
			intent.putExtra("extraNum",msgCount);
			intent.putExtra("extraNums",uNums);
			// For example, uname "guest" and text "hi" give the content text "guest: hi", while
			// the extras set above keep the text without the prefix.
			if(uname != null && !uname.isEmpty() && !uname.equalsIgnoreCase("null")){
				msgTxt = uname + ": " +msgTxt;
			}
			//指定了点击打开的界面时直接打开它，否则交给XPushReceiver（PushManager.handleClick）；
			//请求码用本条通知的计数：同一请求码加 FLAG_UPDATE_CURRENT 会让先前的通知点开最新访客
			PendingIntent pendingIntent = intent.getComponent() != null ? PendingIntent.getActivity(context,notificationCounter,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getBroadcast(context,notificationCounter,intent.setPackage(context.getPackageName()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// The title is the app title followed by the optional notificationShowMsg suffix,
			// which is empty by default.
			String contentTitle = appTitle + PrefsStore.getString(context, "notificationShowMsg", "");
			
			Notification.Builder builder = new Notification.Builder(context);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				builder.setChannelId("channel_xiaonengkf");
			}
			// setDefaults(-1) is DEFAULT_ALL, which turns on the default sound, vibration and
			// lights.
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResId)).setSmallIcon(iconResId, 0).setDefaults(-1).setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentTitle(contentTitle).setContentText(msgTxt).setContentIntent(pendingIntent).build();
			Notification notification = builder.build();

			settingId = settingid;
			NotificationHelper.msgCount = msgCount;
			Logger.info("xpush  contentTitle="+contentTitle+",settingid="+settingid+",msgCountNumber="+msgCount);
			// Worked through: with the counter at 1, the PendingIntent above used request code 1;
			// this step makes the counter 2, the notification posts as id 2, and the counter ends
			// at 3. At Integer.MAX_VALUE it wraps to 0 instead, so the post uses id 0 and the
			// counter ends at 1.
			if (Integer.MAX_VALUE != notificationCounter) {
				++notificationCounter;
			} else {
				notificationCounter = 0;
			}

			notificationManager.notify(notificationCounter, notification);
			++notificationCounter;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void clearNotifications() {
		// Before the first showNotification the manager is null, so nothing is reset or cancelled.
		if (notificationManager != null) {
			settingId = null;
			msgCount = 0;
			notificationManager.cancelAll();
		}
	}

}
