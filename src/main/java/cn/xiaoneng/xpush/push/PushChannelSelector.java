/*
 * Picks the push channel from a system property and stored settings, with PushType.ANDROID as the
 * default. A device whose Build class declares hasSmartBar gets ANDROID. Otherwise the property
 * value can select one of two vendor branches, and each branch needs both an enable flag and a
 * non-blank id in PrefsStore. As a side effect, the stored id is assigned to a static PushManager
 * field.
 */
package cn.xiaoneng.xpush.push;

import android.content.Context;

import cn.xiaoneng.xpush.PushManager;

/**
 * 判断推送通道
 */
public class PushChannelSelector {
    /**
     * 判断出推送通道，不外乎android,hms,xiaomi,三种其中之一，默认是安卓推送通道，
     * 当用户显式的开通了厂商的推送通道，才使用厂商的推送通道。
     */
    public static PushType resolve(Context context){
        try {
            if (DeviceChecker.isSmartBarDevice()) {
                return PushType.ANDROID;
            }
            // The read falls back to "android" when the property is missing or cannot be read, and
            // that value matches neither vendor branch.
            String type = SystemPropertyReader.getSystemProperty(context, "ro.com.google.clientidbase", "android");

            if (type == null) {
                return PushType.ANDROID;
            }

            // 华为厂家推送通道
            if (type.equals("android-huawei")) {
                boolean enable = PrefsStore.getBoolean(context, "enableHuaweiPush", false);
                if (!enable) {
                    return PushType.ANDROID;
                }

                PushManager.huaweiAppId = PrefsStore.getString(context, "huaweiappId", null);
                // An id of only spaces counts as absent: "  " trims to length 0 and yields
                // ANDROID, though the static field still holds "  ".
                if (PushManager.huaweiAppId == null || PushManager.huaweiAppId.trim().length() == 0) {
                    return PushType.ANDROID;
                }

                return PushType.THIRD_HUAWEI;
            }
            // 小米厂家推送通道
            if (type.equals("android-xiaomi")) {
                boolean enable = PrefsStore.getBoolean(context, "enableXiaomiPush", false);
                if (!enable) {
                    return PushType.ANDROID;
                }

                PushManager.xiaomiAppPackageName = PrefsStore.getString(context, "xiaomiappPackageName", null);
                if (PushManager.xiaomiAppPackageName == null || PushManager.xiaomiAppPackageName.trim().length() == 0) {
                    return PushType.ANDROID;
                }

                return PushType.THIRD_XIAOMI;
            }

            return PushType.ANDROID;
        }catch (Exception e){
            e.printStackTrace();
        }
        return PushType.ANDROID;
    }
}
