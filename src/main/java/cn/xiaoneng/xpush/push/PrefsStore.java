/*
 * Static helpers that read and write strings, booleans and ints in the "xpush" preference store.
 * Each call creates a fresh PreferenceStore, so callers need only a Context and no instance is
 * kept between calls.
 */
package cn.xiaoneng.xpush.push;

import android.content.Context;

import cn.xiaoneng.c.util.PreferenceStore;

/**
 * app的配置持久化存储类
 */
public class PrefsStore {
	public static void putString(Context context, String key, String value){
		new PreferenceStore(context, "xpush").putString(key, value);
	}

	public static void putBoolean(Context context, String key, boolean value){
		new PreferenceStore(context, "xpush").putBoolean(key, value);
	}

	public static void putInt(Context context, String key, int value){
		new PreferenceStore(context, "xpush").putInt(key, value);
	}

	/**
	 * PushChannelSelector passes null as the default when it reads stored ids, and then treats
	 * null as absent.
	 */
	public static String getString(Context context, String key, String defaultV){
		return new PreferenceStore(context,"xpush").getString(key,defaultV);
	}
	
	public static boolean getBoolean(Context context, String key, boolean defaultV){
		return new PreferenceStore(context,"xpush").getBoolean(key,defaultV);
	}

	public static int getInt(Context context, String key, int defaultV){
		return new PreferenceStore(context,"xpush").getInt(key,defaultV);
	}
	
	

}
