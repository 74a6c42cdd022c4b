/*
 * Connects the app to the Huawei push channel and reports this device to the third-party push
 * server. registerPush hands the context to HuaWeiRegister. reportLogin and clearBadge each ask
 * Broadcaster for server info, build a GET URL from the returned host and the ids in PushManager,
 * and start an HttpFetcher request that reports back to the same TaskListener. A login reply may
 * revoke the user right and is then handed to PushManager.
 */
package cn.xiaoneng.xpush.huawei;

import android.content.Context;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.net.TaskListener;
import cn.xiaoneng.net.HttpFetcher;
import cn.xiaoneng.server.Broadcaster;
import cn.xiaoneng.server.ServerInfoCallback;
import cn.xiaoneng.xpush.PushManager;
import cn.xiaoneng.xpush.push.PrefsStore;
import cn.xiaoneng.xpush.push.UserRightManager;

import java.io.InputStream;
import java.util.Map;

import org.android.agoo.huawei.HuaWeiRegister;
import org.json.JSONObject;

public class HuaweiPushHelper {
	public static void registerPush(Context context){
		try {
			HuaWeiRegister.register(context);
			Logger.info("huaweipush", "huaweipush registerPush "+ PushManager.pushVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void reportLogin(final Context context){
		Broadcaster.queryServerInfo(context, PushManager.serverInfoKey, new ServerInfoCallback(){
			@Override
			public void onServerInfo(String name, Map<String, String> serverInfo) {
				// Built-in host used when the server info has no xpushthirdpush entry; a present
				// entry replaces it as is, and /login is appended to it directly.
				String thirdpushHost = "http://192.168.30.246/thirdpush";
				String hostStr = serverInfo.get("xpushthirdpush");//连接主机xpushthirdpush=192.168.30.246/thirdpush
				if(hostStr != null){
					thirdpushHost = serverInfo.get("xpushthirdpush");
				}
				// msgversion falls back to "-1" when nothing is stored yet, and lastchattime
				// carries UserRightManager's expiration time.
				final String msgversionStr = PrefsStore.getString(context, "msgversion",String.valueOf(-1));
				final String loginUrl = thirdpushHost + "/login?userid=" + PushManager.userId + "&clientid=" + PushManager.clientId + "&msgversion=" + msgversionStr + "&devicetype=huawei&lastchattime="+UserRightManager.getExpirationTime(context);
				//登录返回
				new TaskListener(){
					@Override
					public void onTick(int tick) {
						Logger.info("登录返回", "huaweipush contentUrl=" + loginUrl);
						// The onTick(0) call right after construction starts this fetch at once,
						// and HttpFetcher answers through this listener's onResult.
						HttpFetcher.getInstance().fetch(loginUrl, 100, this);
					}

					@Override
					public void onResult(int code, int countHint, String response, InputStream istream) {
						Logger.info("登录返回","huaweipush responseString=" + response);
						try {
							// getBoolean throws if the reply is not JSON or has no expire field,
							// and the catch then also skips handleLoginResponse; a reply with
							// expire true clears the user right and is still handed on.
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
	
	public static void clearBadge(final Context context, final String settingId){
		Broadcaster.queryServerInfo(context, PushManager.serverInfoKey, new ServerInfoCallback(){
			@Override
			public void onServerInfo(String name, Map<String, String> serverInfo) {
				String thirdpushHost = "http://192.168.30.246/thirdpush";
				String hostStr = serverInfo.get("xpushthirdpush");//连接主机xpushthirdpush=192.168.30.246/thirdpush
				if(hostStr != null){
					thirdpushHost = serverInfo.get("xpushthirdpush");
				}
				// Only the server badge count for this settingId is reset, and the reply is logged
				// without being parsed.
				final String contentUrl = thirdpushHost + "/badge?userid=" + PushManager.userId + "&settingid=" + settingId;
				//清零
				new TaskListener(){
					@Override
					public void onTick(int tick) {
						Logger.info("清零返回", "huaweipush contentUrl=" + contentUrl);
						HttpFetcher.getInstance().fetch(contentUrl, 100, this);
					}

					@Override
					public void onResult(int code, int countHint, String response, InputStream istream) {
						Logger.info("清零返回","huaweipush responseString=" + response);
					}
				}.onTick(0);
			}
		});
	}
	
}
