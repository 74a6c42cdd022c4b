/*
 * Push channels with a lowercase label from getLabel. PushChannelSelector.resolve returns only
 * ANDROID, THIRD_HUAWEI or THIRD_XIAOMI.
 */
package cn.xiaoneng.xpush.push;

/**
 * 推送方式类型
 *
 */
public enum PushType {
    ANDROID("android"),
    THIRD_IOS("ios"),
    THIRD_HUAWEI("huawei"),
    THIRD_XIAOMI("xiaomi"),
    THIRD_JPUSH("jpush"),
    THIRD_RCPUSH("rcpush"),
    THIRD_GCM("gcm"),
    THIRD_MEIZU("flyme"),
    THIRD_UMENG("umeng"),;

    private String label;

    PushType(String label){
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
