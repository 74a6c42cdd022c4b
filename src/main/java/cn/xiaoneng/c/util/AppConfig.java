/*
 * Keeps process-wide SDK settings in static fields and offers static helpers that build and
 * persist device and client IDs, map channel and message codes to display values, and rewrite
 * URLs. Device and client IDs are stored in a preference store named by the site ID, so later
 * calls for the same site return the saved value. Icon lookups go from getVisitorSourceAddress,
 * which picks a source key for the channel, to getVisitorSourceURL, which reads that key's JSON
 * entry from the site's store. The static fields are shared mutable state without locking, and
 * cancelTransferCountDown cancels and removes entries of transferCountDownMap.
 */
package cn.xiaoneng.c.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import cn.xiaoneng.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统配置信息
 */
public final class AppConfig {	
	/**
	 * 外部存储中的SDK目录
	 */
	public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xiaoneng/";
	
	private static 	long lastTimestamp = 0;
	
	/**
	 * 存储当前application的上下文
	 */
	public static Application application = null;
	
	/**
	 * 为false时将http地址强制转为https
	 */
	public static boolean enableHttp = true;
	
	/**
	 * 默认站点
	 */
	public static String defaultSiteId = null;
	
	/**
	 * 上次使用的setting_id
	 */
	public static String lastSettingId = null;
	
	/**
	 * 用于记录需要倒计时排队的倒计时定时器的列表
	 */
	public static HashMap<String, TextCountDownTimer> transferCountDownMap = new HashMap<>();
	
	/**
	 * 转接loading超时默认时间
	 */
	public static long transferTimeout = Long.MAX_VALUE;

	/**
	 * 轨迹服务器地址（登录返回的trailserver）
	 */
	public static String trailServer = null;

	/**
	 * 服务器时间与本地时间之差（毫秒）
	 */
	public static long timeDelta = 0;
	
	/**
	 * 判断captureId中是否包含T2D标志
	 * @param captureId
	 * @return
	 */
	public static boolean containsT2DMarker(String captureId) {
		// Null and empty IDs count as unmarked. Unlike DensityUtil.containsT2DMarker, a match here
		// needs no trailing underscore after the marker.
		if (null == captureId || captureId.length() <= 0) {
			return false;
		}
		
		if (captureId.indexOf("_ISME9754_T2D") >= 0) {
			return true;
		}
		
		return false;
	}
	/**
	 * 获取网络类型
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetworkType(Context context) {
		// Result codes are 0 for no active network, an unconnected network, any other type name or
		// any exception such as a null context; 1 for WIFI; and 2 for MOBILE.
		int netType = 0;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo == null || !networkInfo.isConnected()) {
				netType = 0;
			} else {
				String typeName = networkInfo.getTypeName();

				if (typeName.equalsIgnoreCase("WIFI")) {
					netType = 1;
				} else if (typeName.equalsIgnoreCase("MOBILE")) {
					netType = 2;
				}
			}
		} catch (Exception exception) {
			Logger.warn("Exception ", exception.toString());
			netType = 0;
		}
		return netType;
	}
	
	/**
	 * Reads the ID from the store named by siteid, or from "XNmachineid" when siteid is blank. A
	 * new one is generated and saved only when the stored value is missing or shorter than 23
	 * characters.
	 */
	public static String getMachineId(Context context, String siteid) {
		String machineid = null;
		try {
			String spkey = "XNmachineid";
			if (null != siteid && siteid.trim().length() > 0)
				spkey = siteid;
			PreferenceStore preferenceStore = new PreferenceStore(context, spkey);
			machineid = preferenceStore.getString("machineid", "");

			if (null == machineid || machineid.length() < 23) {
				// Six random ints of up to 9, 6, 3, 6, 9 and 6 digits follow "guest" without zero
				// padding, so the length varies from 11 to 44 characters.
				machineid = "guest" + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 1000) + (int) (Math.random() * 1000) + (int) (Math.random() * 1000 * 1000)
						+ (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 1000);

				preferenceStore.putString("machineid", machineid);
			} else {
				Logger.info("machineid1=", machineid);
			}
		} catch (Exception e) {
			Logger.info("Exception ", e.toString());
			// This fallback ID is not saved, so the next call can return a different one.
			machineid = "guest" + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 1000) + (int) (Math.random() * 1000) + (int) (Math.random() * 1000 * 1000) + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 1000);
		}
		return machineid;
	}

	/**
	 * Three random ints of up to 9, 9 and 5 digits are joined without zero padding, giving 3 to 23
	 * digit characters.
	 */
	public static String generateRandomId() {
		String randomid = "";
		try {
			randomid = "" + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 100);
		} catch (Exception e) {
			Logger.info("Exception ", e.toString());
			randomid = "" + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 1000 * 1000) + (int) (Math.random() * 1000 * 100);
		}

		return randomid;
	}
	
	/**
	 * 获取clientid
	 * @param context
	 * @param siteid
	 * @param clienttype	0-AS客户端标识； 1-AA用户端标识
	 * @return
	 */
	public static String getClientId(Context context, String siteid, int clienttype) {
		String clientid = null;
		try {
			String spkey = "XNclientid";
			if (null != siteid && siteid.trim().length() > 0)
				spkey = siteid;
			PreferenceStore preferenceStore = new PreferenceStore(context, spkey);
			clientid = preferenceStore.getString("clientid", "");

			// A prefixed ID is 3 + 20 = 23 characters, so once saved it passes this length check
			// and is reused.
			if (null == clientid || clientid.length() < 23) {
				// A UUID string has 36 characters; removing its four dashes leaves 32 hex digits,
				// and the first 20 of them are kept.
				clientid = UUID.randomUUID().toString();
				clientid = clientid.replaceAll("-", "");
				Logger.info("clientid2=", clientid);
				if (clientid.length() < 23)
					clientid = generateRandomId();
				clientid = clientid.substring(0, 20);
				// Only clienttype 0 and 1 get a prefix; other values keep the bare 20 characters.
				if (clienttype == 0) {
					clientid = "AS_" + clientid;
				}
				if (clienttype == 1) {
					clientid = "AA_" + clientid;
				}
				preferenceStore.putString("clientid", clientid);
				Logger.info("clientid3=", clientid);
			} else {
				Logger.info("clientid1=", clientid);
			}
		} catch (Exception e) {
			Logger.error("", "Exception makeClientid:" + e.toString());
			clientid = generateRandomId();
			clientid = clientid.substring(0, 20);
			if (clienttype == 0) {
				clientid = "AS_" + clientid;
			}
			if (clienttype == 1) {
				clientid = "AA_" + clientid;
			}			
			Logger.info("clientid4=", clientid);
		}
		return clientid;
	}
	
	/**
	 * 去除-@.字符
	 * @param param
	 * @return
	 */
	public static String stripSeparators(String param) {
		if (param == null) {
			return param;
		}
		if (param.contains("-")) {
			param = param.replace("-", "");
		}
		if (param.contains("@")) {
			param = param.replace("@", "");
		}
		if (param.contains(".")) {
			param = param.replace(".", "");
		}
		
		return param;
	}
	
	/**
	 * 替换visitorsource中的###USERID###，###SITEID###，###TOKEN###
	 * @param sourceURL	
	 * @param uid
	 * @param sid
	 * @param token
	 * @return
	 */
	public static String replaceVisitorPlaceholders(String sourceURL, String uid, String sid, String token) {
		// Blank input gives null, not the original. Each placeholder is replaced at every
		// occurrence, e.g. "u=###USERID###&s=###SITEID###" with uid "u1" and sid "s1" gives
		// "u=u1&s=s1".
		if (null == sourceURL || sourceURL.trim().length() <= 0) {
			return null;
		}
		
		if (sourceURL.contains("###USERID###")) {
			sourceURL = sourceURL.replace("###USERID###", uid);
		}
		
		if (sourceURL.contains("###SITEID###")) {
			sourceURL = sourceURL.replace("###SITEID###", sid);
		}
		
		if (sourceURL.contains("###TOKEN###")) {
			sourceURL = sourceURL.replace("###TOKEN###", token);
		}
		
		return sourceURL;
	}

	/**
	 * 根据渠道类型获取接待图标
	 *
	 * @param siteID
	 * @param iconType
	 * @param channleSource
	 * @return
	 */
	public static String getVisitorSourceAddress(Context context,String siteID, String iconType, int channleSource) {
		Logger.info("MyUtil # getVisitorSourceAddress # siteID: " + siteID + "; source: " + iconType + "; deviceType: " + channleSource);
		
		String sourceURL = null;
		// Channels 0 and 3 use the caller's iconType as the source key, with 3 reading "wap_icon"
		// instead of "icon". Channels 1, 2, 4 and 5 use fixed keys, and any other value uses
		// "input".
		switch (channleSource) {
			case 0:
				sourceURL = getVisitorSourceURL(context, siteID, iconType, "icon");
				break;
			case 1:
				sourceURL = getVisitorSourceURL(context, siteID, "weixin", "icon");
				break;
			case 2:
				sourceURL = getVisitorSourceURL(context, siteID, "app", "icon");
				break;
			case 3:
				sourceURL = getVisitorSourceURL(context, siteID, iconType, "wap_icon");
				break;
			case 4:
				sourceURL = getVisitorSourceURL(context, siteID, "ios", "icon");
				break;
			case 5:
				sourceURL = getVisitorSourceURL(context, siteID, "android", "icon");
				break;
			default:
				sourceURL = getVisitorSourceURL(context, siteID, "input", "icon");
				break;
		}
		
		return sourceURL;
	}
	
	/**
	 * 从本地站点配置中获取接待的图标url
	 * @param siteID
	 * @param sourceKey	visitorsource
	 * @param sourceIconKey	icon OR wap_icon
	 * @return
	 */
	private static String getVisitorSourceURL(Context context, String siteID, String sourceKey, String sourceIconKey) {
		Logger.info("MyUtil # getVisitorSourceURL # siteID: " + siteID + "; sourceKey: " + sourceKey + "; iconKey: " + sourceIconKey);
		String sendMsg = null;
		String key = "value";
		// 1、查询风格文件是否存在
		PreferenceStore preferenceStore = new PreferenceStore(context, siteID);
		// Without the site's preference file there is no style data, so null is returned before
		// any key is read.
		if (!preferenceStore.hasPrefsFile(context, siteID)) {
			return null;
		} else {
			String strStyle = null;
			JSONObject jsStyle = null;
			// A blank source key, or one not present in the store, falls back to the "input"
			// entry.
			if (null != sourceKey && sourceKey.trim().length() > 0 && preferenceStore.hasKey(sourceKey)) {
				key = sourceKey;
			} else {
				key = "input";
			}
			if (null == sourceIconKey || sourceIconKey.trim().length() <= 0) 
				sourceIconKey = "icon";
			strStyle = preferenceStore.getStringOrNull(key);
			try {
				// The stored value must be a JSON object holding sourceIconKey; malformed JSON or
				// a missing field gives null.
				jsStyle = new JSONObject(strStyle);
				sendMsg = jsStyle.getString(sourceIconKey);
			} catch (JSONException e) {
				e.printStackTrace();
				sendMsg = null;
			}
		}
	
		return sendMsg;
	}
	
	/**
	 * 根据相对路径创建到源路径下的http地址
	 * 在icon和wap_icon之间存在差异的情况下，获取wap_icon的地址
	 * @param sourceURL
	 * @param wapIconURLRelativePath
	 * @return
	 */
	public static String makeVisitorSourceURL(String sourceURL, String wapIconURLRelativePath, String regexOfDir) {
		Logger.info("MyUtil # makeVisitorSourceURL # reference: " + sourceURL + "; target: " + wapIconURLRelativePath);
		if (null == sourceURL) {
			return null;
		}
		
		//切割sourceURL，获取目录地址
		String baseURL = sourceURL.substring(0, sourceURL.lastIndexOf(regexOfDir, sourceURL.length()));
		if (wapIconURLRelativePath != null) {
			String baseWapURL = wapIconURLRelativePath.substring(0, wapIconURLRelativePath.lastIndexOf(regexOfDir, wapIconURLRelativePath.length()));
			return wapIconURLRelativePath.replace(baseWapURL, baseURL);
		}
		
		return baseURL;
	}

	/**
	 * 获取KFId
	 * 
	 * @param longKfid
	 * @return
	 */
	public static String getKFId(String longKfid) {
		Logger.info("MyUtil # getKFId # longKFId: " + longKfid);
		
		String kfid = null;
		try {		
			// IDs without the full marker, including its trailing underscore, give null.
			if (null == longKfid || longKfid.trim().isEmpty() || !longKfid.contains("_ISME9754_T2D_")) {
				return null;
			}
			
			String tmpkfid = null;
			// The limit of 2 splits at the first marker only and keeps everything after it whole,
			// e.g. "abc_ISME9754_T2D_kf_1" gives "kf_1".
			String[] kfids = longKfid.split("_ISME9754_T2D_", 2);

			if (kfids != null && kfids.length > 0) {
				tmpkfid = kfids[1];
			}

			kfid = tmpkfid;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return kfid;
	}
	
	/**
	 * 根据settingID取消转接loading等待界面
	 * @param settingID
	 */
	public static void cancelTransferCountDown(String settingID) {
		try {
			Logger.info("MyUtil # cancelAndRemoveTransferCountDownTimer # settingID: " + settingID + "; transferCountDownMap: " + transferCountDownMap);
			// Returns quietly for a blank ID or when no timer is registered under it.
			if (settingID == null || settingID.isEmpty() || transferCountDownMap == null || transferCountDownMap.isEmpty() || !transferCountDownMap.containsKey(settingID)) {
				return;
			}

			TextCountDownTimer timer = transferCountDownMap.get(settingID);
			if (timer != null) {
				timer.cancel();
				transferCountDownMap.remove(settingID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取消息列表中显示的最新消息的内容
	 * @param msgcontentType
	 * @param msgContentWithoutDealed
	 * @return
	 */
	public static String getLatestMessageContent(int msgcontentType, String msgContentWithoutDealed) {
		Logger.info("DatabaseOperator # getLatestMessageContent # msgType: " + msgcontentType + "; msgContentWithoutDealed: " + msgContentWithoutDealed);
		String contentPreview = "";

		try {
			// Types 2, 4, 5 and 6 become a placeholder label from StringResources, which is null
			// if that key is not loaded. Type 1 returns the text unchanged, and 0 or any other
			// type gives an empty string.
			switch (msgcontentType) {
				//文件
				case 4:
					// [文件]
					contentPreview = StringResources.strings.get("xnutil_file_msg");
					break;
				// 图片
				case 2:
					// [图片]
					contentPreview = StringResources.strings.get("xnutil_image_msg");
					break;
				// 语音
				case 6:
					// [语音]
					contentPreview = StringResources.strings.get("xnutil_voice_msg");
					break;									
				// 系统消息
				case 5:
					// [系统]
					contentPreview = StringResources.strings.get("xnutil_system_msg");
					break;
				case 0:
					contentPreview = "";
					break;
				// 原样返回内容
				case 1:
					contentPreview = msgContentWithoutDealed;
					break;
				// 其他消息
				default:
					contentPreview = "";
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contentPreview;
	}
	
	/**
	 * http强制转https
	 * 
	 * @param url
	 * @return
	 */
	public static String httpForceToHttps(String url) {
		String newUrl = url;
		try {
			Logger.info("MyUtil # httpForceToHttps # enableHttp: " + AppConfig.enableHttp + "; url: " + url);
			if (null == url || url.isEmpty()) {
				return newUrl;
			}
			
			// A string that java.net.URL cannot parse, such as one with no scheme, throws here and
			// is returned unchanged by the catch below.
			URL uri = new URL(url);		
			String protocol = uri.getProtocol().toLowerCase();		
			if (protocol.toLowerCase().equals("https")) {
				return url;
			}
			
			// An http URL is rewritten only when enableHttp is false; with the default true, it
			// comes back unchanged.
			if (!AppConfig.enableHttp && protocol.toLowerCase().equals("http")) {
				newUrl = url.replace("http://", "https://");
				return newUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newUrl;
	}
}
