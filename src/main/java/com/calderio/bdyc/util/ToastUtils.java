/*
 * Shows short toasts through the application instance, so no Activity is needed; null or empty
 * text shows nothing.
 */
package com.calderio.bdyc.util;

import android.text.TextUtils;
import android.widget.Toast;

import com.calderio.bdyc.BaseApplication;

public class ToastUtils {

    public static void show(String message) {
        if (TextUtils.isEmpty(message)) return;
        Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showResource(int resId) {
        // The resource text goes through show, so an empty resource string also shows nothing.
        show(BaseApplication.getInstance().getString(resId));
    }

}
