/*
 * Connects the app to Xiaomi push and reports this device to the third-party push server.
 * registerPush registers with the MiPush app id and key only when running in the app's main
 * process. reportLogin and clearBadge ask Broadcaster for server info, build a GET URL from the
 * returned host and PushManager's ids, and start an HttpFetcher request that reports back to the
 * same TaskListener. clearBadge also removes a local MiPush notification before it contacts the
 * server.
 */
package cn.xiaoneng.xpush.xiaomi;

import android.app.ActivityManager;
import android.content.Context;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.net.TaskListener;
import cn.xiaoneng.net.HttpFetcher;
import cn.xiaoneng.server.Broadcaster;
import cn.xiaoneng.server.ServerInfoCallback;
import cn.xiaoneng.xpush.PushManager;
import cn.xiaoneng.xpush.push.PrefsStore;
import cn.xiaoneng.xpush.push.UserRightManager;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONObject;

public class XiaomiPushHelper {
	
	public static void registerPush(Context context){
		try {
			// Registration is skipped in the app's other processes, but the log line below is
			// written either way, even when registration did not run.
			if(isMainProcess(context)){
				MiPushRegistar.register(context, PushManager.xiaomiAppId, PushManager.xiaomiAppKey);
			}
			Logger.info("xiaomipush", "registerPush " + PushManager.xiaomiAppId + "," + PushManager.xiaomiAppKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the running processes looking for one whose pid matches this process and whose name
	 * equals the package name, which is the name of the default main process. Reaching the end of
	 * the list, including an empty list, returns false. For example, a service in process
	 * "pkg:push" has the right pid but a different name, so the loop moves on and ends false.
	 */
	private static boolean isMainProcess(Context context)
  {
    String packageName = context.getPackageName();
    // The string "activity" is the value of Context.ACTIVITY_SERVICE.
    ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
    int pid = android.os.Process.myPid();
    Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
    ActivityManager.RunningAppProcessInfo processInfo;
    do
    {
      if (!iterator.hasNext()) {
        return false;
      }
      processInfo = iterator.next();
    }while ((processInfo.pid != pid) || (!packageName.equals(processInfo.processName)));
    return true;
  }

	public static void reportLogin(final Context context) {
		Broadcaster.queryServerInfo(context, PushManager.serverInfoKey, new ServerInfoCallback() {
			@Override
			public void onServerInfo(String name, Map<String, String> serverInfo) {
				// Built-in default host, replaced as is by any xpushthirdpush entry in the server
				// info; /login is appended to it directly.
				String thirdpushHost = "http://192.168.30.246/thirdpush";
				String hostStr = serverInfo.get("xpushthirdpush");// 连接主机xpushthirdpush=192.168.30.246/thirdpush
				if (hostStr != null) {
					thirdpushHost = serverInfo.get("xpushthirdpush");
				}
				// msgversion falls back to "-1" when nothing is stored, and devicetype=xiaomi
				// marks the request as coming from this channel.
				final String msgversionStr = PrefsStore.getString(context, "msgversion", String.valueOf(-1));
				final String loginUrl = thirdpushHost + "/login?userid=" + PushManager.userId + "&clientid=" + PushManager.clientId + "&msgversion=" + msgversionStr + "&devicetype=xiaomi&lastchattime=" + UserRightManager.getExpirationTime(context);
				//登录返回
				new TaskListener() {
					@Override
					public void onTick(int tick) {
						Logger.info("登录返回", "xiaomipush contentUrl=" + loginUrl);
						// The fetch starts at once through the onTick(0) call below, and
						// HttpFetcher answers through this listener's onResult.
						HttpFetcher.getInstance().fetch(loginUrl, 100, this);
					}

					@Override
					public void onResult(int code, int countHint, String response, InputStream istream) {
						Logger.info("登录返回", "xiaomipush responseString=" + response);
						try {
							// A reply that is not JSON or has no expire field throws here, and the
							// catch then also skips handleLoginResponse; expire true revokes the
							// user right before the reply is handed on.
							if(new JSONObject(response).getBoolean("expire")){//用户权限
								UserRightManager.setUserRight(context,false);
							}
							PushManager.handleLoginResponse(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.onTick(0);
			}
		});

	}

	public static void clearBadge(final Context context, final String settingId) {
		// Removes the local MiPush notification with this fixed id right away, whatever the server
		// call later returns.
		MiPushClient.clearNotification(context, 9754);
		Broadcaster.queryServerInfo(context, PushManager.serverInfoKey, new ServerInfoCallback() {
			@Override
			public void onServerInfo(String name, Map<String, String> serverInfo) {
				String thirdpushHost = "http://192.168.30.246/thirdpush";
				String hostStr = serverInfo.get("xpushthirdpush");// 连接主机xpushthirdpush=192.168.30.246/thirdpush
				if (hostStr != null) {
					thirdpushHost = serverInfo.get("xpushthirdpush");
				}
				final String contentUrl = thirdpushHost + "/badge?userid=" + PushManager.userId + "&settingid=" + settingId;
				//清零
				new TaskListener() {
					@Override
					public void onTick(int tick) {
						Logger.info("清零返回", "xiaomipush contentUrl=" + contentUrl);
						HttpFetcher.getInstance().fetch(contentUrl, 100, this);
					}

					@Override
					public void onResult(int code, int countHint, String response, InputStream istream) {
						// The badge reply is only logged, and a failed request is not retried.
						Logger.info("清零返回", "xiaomipush responseString=" + response);
					}
				}.onTick(0);
			}
		});
	}

}
