/*
 * Starts, stops or handles a click for the push service, depending on the XPushAction extra of the
 * broadcast it receives. Any exception is caught and printed.
 */
package cn.xiaoneng.t2dui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.xpush.PushManager;

public class XPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.debug("startXPush 000 intent=" + intent);
            // A null intent, a missing extra, or any action other than "stop" or "onClickXNIM"
            // starts the push service.
            if (intent == null || intent.getStringExtra("XPushAction") == null || !("stop".equals(intent.getStringExtra("XPushAction")) || "onClickXNIM".equals(intent.getStringExtra("XPushAction")))) {
                Logger.debug("startXPush 001");
                PushManager.start(context.getApplicationContext());
                return;
            }
            if ("stop".equals(intent.getStringExtra("XPushAction"))) {
                PushManager.stop(context.getApplicationContext());
                return;
            }
            if ("onClickXNIM".equals(intent.getStringExtra("XPushAction"))) {
                PushManager.handleClick(context.getApplicationContext(), intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
