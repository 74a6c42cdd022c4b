/*
 * Static key-value access to one private SharedPreferences file, bdyc_prefs, opened through the
 * application context on every call. Writes go through apply(), so they reach the disk in the
 * background while later reads in the same process already see them. clear removes every key in
 * the file at once.
 */
package com.calderio.bdyc.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的偏好设置（登录信息、会话id等），全部存放在一个文件里
 */
public class PrefHelper {

    private static final String FILE_NAME = "bdyc_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

}
