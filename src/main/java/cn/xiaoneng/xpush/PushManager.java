/*
 * Holds the push state in static fields shared by every caller. init keeps the application
 * context; start picks the push channel, needs a logged-in user, copies that user's ids into the
 * fields, starts XNService, and registers with the vendor helper and reports the login on the
 * Huawei or Xiaomi channel. close clears notifications, stops the service and resets the user
 * fields. handleClick and handleLoginResponse rely on start having run before them, for pushType
 * and appContext respectively.
 */
package cn.xiaoneng.xpush;

import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.service.XNService;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.xpush.huawei.HuaweiPushHelper;
import cn.xiaoneng.xpush.message.MessageCallback;
import cn.xiaoneng.xpush.notification.NotificationHelper;
import cn.xiaoneng.xpush.push.PrefsStore;
import cn.xiaoneng.xpush.push.PushChannelSelector;
import cn.xiaoneng.xpush.push.PushType;
import cn.xiaoneng.xpush.push.UserRightManager;
import cn.xiaoneng.xpush.xiaomi.XiaomiPushHelper;

import org.json.JSONObject;

/**
 * 推送的入口：选择推送通道、向厂商注册、向推送服务器报告登录、清除通知。
 * init(Context) 在 Application 启动时调用一次；start(Context) 在客服登录成功后调用；
 * close(Context) 在注销时调用。
 */
public class PushManager {

	/** 推送已为当前登录用户开启（start 置 true，close 置 false） */
	public static boolean enabled = false;
	/** 用户权限记录的键前缀（每个登录用户一份） */
	public static String keyPrefix = null;
	/** Broadcaster 缓存服务器地址所用的键，即 siteId */
	public static String serverInfoKey = null;
	/** 向推送服务器报告的用户 id（siteId_ISME9754_T2D_kfid） */
	public static String userId = null;
	/** 本设备的客户端标识 */
	public static String clientId = null;
	/**
	 * Set from AppHelper.sdkVersion when the class loads.
	 */
	public static String pushVersion = AppHelper.sdkVersion;

	public static String huaweiAppId = null;
	/**
	 * The Xiaomi id and key are reread from PrefsStore by start just before Xiaomi registration.
	 */
	public static String xiaomiAppId = null;
	public static String xiaomiAppKey = null;
	public static String xiaomiAppPackageName = null;

	/** start 选出的推送通道 */
	public static PushType pushType = PushType.ANDROID;

	/**
	 * The application context, so holding it statically does not keep an activity alive.
	 */
	private static Context appContext = null;
	private static MessageCallback messageCallback = null;

	/**
	 * Application 启动时调用：记下应用的 Context（推送通道在客服登录时选出，见 start）。
	 */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * 客服登录成功后调用（也由 XPushReceiver 的启动广播调用）：记下登录用户，按设备选出推送通道
	 * 并向该通道的厂商 SDK 注册，启动保活服务，并通过所选通道向推送服务器报告登录。
	 */
	public static void start(Context context) {
		try {
			// start can arrive from a broadcast before init ran, so it sets appContext itself.
			if (appContext == null) {
				init(context);
			}
			// Resolved before the login check, so pushType is updated even when no user is logged
			// in.
			pushType = PushChannelSelector.resolve(appContext);
			LoginUser loginUser = GlobalParams.loginUser;
			Logger.info("xpush", "PushManager # start # loginUser: " + loginUser + "; pushType: " + pushType.getLabel());
			// Without a logged-in user, enabled and the ids keep their earlier values.
			if (loginUser == null || loginUser.currentUserInfo == null) {
				return;
			}
			enabled = true;
			userId = loginUser.currentUserInfo;
			// The prefix for user-right records is the same string as the reported user id.
			keyPrefix = userId;
			serverInfoKey = loginUser.siteId;
			clientId = AppConfig.getClientId(appContext, null, 1);

			appContext.startService(new Intent(appContext, XNService.class));

			// On the plain ANDROID channel this method neither registers nor reports the login.
			if (pushType == PushType.THIRD_HUAWEI) {
				HuaweiPushHelper.registerPush(appContext);
				HuaweiPushHelper.reportLogin(appContext);
			} else if (pushType == PushType.THIRD_XIAOMI) {
				xiaomiAppId = PrefsStore.getString(appContext, "xiaomiappId", null);
				xiaomiAppKey = PrefsStore.getString(appContext, "xiaomiappKey", null);
				XiaomiPushHelper.registerPush(appContext);
				XiaomiPushHelper.reportLogin(appContext);
			}
		} catch (Exception e) {
			// A failure after enabled was set leaves it true with whatever fields were already
			// filled.
			e.printStackTrace();
		}
	}

	/** 停止保活服务（XPushReceiver 的 "stop" 广播） */
	public static void stop(Context context) {
		try {
			Logger.info("xpush", "PushManager # stop");
			context.stopService(new Intent(context, XNService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注销时调用：清除通知，停止保活服务，忘掉登录用户（此后 Broadcaster 不再给出推送服务器地址）。
	 * 推送服务器没有注销接口（厂商通道的代码只报告登录和清零）。
	 */
	public static void close(Context context) {
		try {
			Logger.info("xpush", "PushManager # close # userId: " + userId + "; enabled: " + enabled);
			NotificationHelper.clearNotifications();
			stop(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so the user is forgotten even when clearing notifications or stopping
		// the service throws.
		enabled = false;
		userId = null;
		keyPrefix = null;
		serverInfoKey = null;
	}

	/**
	 * 点击通知（未指定 notificationClickToActivity 时经 XPushReceiver 到这里）：
	 * 清零该访客在推送服务器上的未读数，并打开与该访客的聊窗；通知不带访客时打开应用。
	 */
	public static void handleClick(Context context, Intent intent) {
		try {
			String settingId = intent.getStringExtra("extraId");
			String settingName = intent.getStringExtra("extraName");
			Logger.info("xpush", "PushManager # handleClick # settingid: " + settingId + "; settingname: " + settingName);
			// A blank or whitespace-only id counts as no visitor and falls through to opening the
			// app.
			if (settingId != null && settingId.trim().length() > 0) {
				if (pushType == PushType.THIRD_HUAWEI) {
					HuaweiPushHelper.clearBadge(context, settingId);
				} else if (pushType == PushType.THIRD_XIAOMI) {
					XiaomiPushHelper.clearBadge(context, settingId);
				}
				ChatManager.getInstance().startSession(context, settingId, settingName, null, null, null, false);
				// Returns so the app's launch activity is not opened as well.
				return;
			}
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch != null) {
				// A new task is needed because the context here need not be an activity.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 推送服务器对登录报告的应答（JSON，布尔 expire）。
	 * 未过期时放行用户权限（同时记下本次时间，作为下次报告的 lastchattime）。
	 */
	public static void handleLoginResponse(String response) {
		try {
			Logger.info("xpush", "PushManager # handleLoginResponse # " + response);
			JSONObject json = new JSONObject(response);
			// A missing expire counts as not expired; expire true changes nothing, and text that
			// is not JSON throws into the catch.
			if (!json.optBoolean("expire", false)) {
				UserRightManager.setUserRight(appContext, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 应用接收推送消息的回调 */
	public static MessageCallback getMessageCallback() {
		return messageCallback;
	}
}
