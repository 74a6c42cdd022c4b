/*
 * Checks whether the device has a connected active network. It can also show a toast and report
 * the lack of one, so a caller can return early.
 */
package com.calderio.bdyc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calderio.bdyc.R;

public class NetworkUtil {

    /**
     * 是否有可用网络
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; that counts as no network.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which gives false.
        return info != null && info.isConnected();
    }

    /**
     * 没有网络时提示并返回true，调用方直接返回
     */
    public static boolean isNetworkUnavailable(Context context) {
        if (isNetworkConnected(context)) {
            return false;
        }
        // The toast is shown before returning true, so callers only need to stop.
        ToastUtils.showResource(R.string.unconnect);
        return true;
    }

}
