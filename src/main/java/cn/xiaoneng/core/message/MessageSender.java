package cn.xiaoneng.core.message;

import cn.xiaoneng.client.ChatApi;
import cn.xiaoneng.client.XnSdkCore;

/**
 * 消息发送器。
 * <p>
 * 提供 {@link XnSdkCore} 单例的获取方法。
 *
 */
public class MessageSender {

    private static XnSdkCore instance;

    /**
     * 获取核心实例.
     * <p/>
     *
     * @return 可用的实例
     */
    public static ChatApi getInstance() {
        // Created on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new XnSdkCore();
        }
        return instance;
    }
}
