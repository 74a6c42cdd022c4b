/*
 * Stores and reads a permission flag and a timestamp in the "xpush" preferences, under keys built
 * from PushManager.keyPrefix. Every method returns early or returns a default when
 * PushManager.enabled is false. setUserRight writes the flag and, when it grants the right,
 * records the current time through saveExpirationTime. hasUserRight reads the flag back through
 * checkUserRight.
 */
package cn.xiaoneng.xpush.push;

import android.content.Context;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.xpush.PushManager;

/**
 *校验用户权限
 *
 */
public class UserRightManager {
	
	/**
	 * 记录过期时间
	 */
	public static void saveExpirationTime(Context context){
		if(!PushManager.enabled)
			return;
		
		String key1 = PushManager.keyPrefix + "_expirationTime";
		// Stores the current epoch time in milliseconds as a decimal string.
		PrefsStore.putString(context, key1, String.valueOf(System.currentTimeMillis()));
	}
	
	public static String getExpirationTime(Context context){
		if(!PushManager.enabled)
			return "0";
		
		String key1 = PushManager.keyPrefix + "_expirationTime";
		// "0" comes back both when the feature is disabled and when nothing was saved.
		return PrefsStore.getString(context, key1, "0");
	}
	
	/**
	 * 修改用户权限
	 * @param giveRight       放行该用户权限
	 */
	public static void setUserRight(Context context, boolean giveRight) {

		if(!PushManager.enabled)
			return;
		
		// Changing keyPrefix leaves flags stored under the old prefix unread.
		String key1 = PushManager.keyPrefix + "_rightStatus";
		Logger.debug("changeUserRight 1=" + key1 + ",giveRight=" + giveRight);
		
		//记录用户的使用权限
		PrefsStore.putBoolean(context, key1, giveRight);
		if(giveRight){
			saveExpirationTime(context);
		}
	}
	
	/**
	 * 校验用户权限
	 */
	private static boolean checkUserRight(Context context) {
		try {
			
			if(!PushManager.enabled)
				return false;
			
			String key1 = PushManager.keyPrefix + "_rightStatus";
			Logger.debug("checkUserRight 1=" + key1);
			
			return PrefsStore.getBoolean(context, key1, false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 判断用户是否有权限
	 */
	public static boolean hasUserRight(Context context) {
		try {
			
			if(!PushManager.enabled)
				return false;
			
			boolean hasRight = checkUserRight(context);
			
			if (!hasRight) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return true;
	}


}
