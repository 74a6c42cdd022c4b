/*
 * Entry points of the chat SDK for the host app, implemented by ChatManager and handed out by
 * ChatApiFactory. startSession reuses the chat mode that init stores, which stays 0 until init
 * runs. Results and errors, such as code 604 from a failed startSession, come back through the
 * listeners registered here.
 */
package cn.xiaoneng.tchatui.api;

import android.content.Context;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.core.message.ChatParams;

/**
 * 文件描述：tchat接口
 */
public interface ChatApi {
    /**
     * 初始化
     *
     * @param acontext 应用上下文，可以是全局，也可以是activity的实例
     */
    int init(Context acontext, String siteId, String kfUserId, int chatModel, int sdkMode);

    /**
     * 聊天入口
     *
     * @param acontext  应用上下文，可以是全局，也可以是activity的实例
     * @param params    参数
     * @param hide      是否隐藏聊天窗口进行后台静默聊天
     * @return 是否正常进入聊天
     */
    int startSession(Context acontext, String settingId, String settingName, String channelId, String sourceId, ChatParams params, boolean hide);

    /**
     * ChatManager implements this as a single MessageSender.sendMessage call with the same three
     * arguments and returns its code unchanged.
     */
    int requestTransfer(String sid, String uid, int targetType);

    /**
     * ChatManager sets the sender's network type to 3 here.
     */
    void suspend();


    /**
     * ChatManager acts on event 100, which stores the transfer target and notifies. Event 102
     * records code3 as the current session's report status. Event 103 is a pending consultation,
     * with JSON in params2 and a VisitorUserInfo in obj2. Other event ids change nothing.
     */
    void handleEvent(int event, String params1, String params2, ChatTarget obj, Object obj2, int code1, int code2, int code3);

    void requestTransferSession(int requestType, String transferTargetID, String transferTargetName, String transferReason);

    /**
     *
     * @param listener 消息回调接口
     */
    void addChatCallback(ChatListener listener);

    /**
     *
     * @param listener 会话回调接口
     */
    void addSessionCallback(ActionListener listener);

    void setMsgInEditText(String msg);

    /**
     * 发消息
     */
    void sendTextMessage(String msg, String goodsInfo);

    /**
     * Reaches the chat screen callback only when settingId is non-empty and a callback is
     * registered; otherwise it is just logged.
     */
    void sendTransferActionResult(String settingId, String settingName, int requestTransferType, int action, String transferSouceId, String souceName, TextCountDownTimer countDownTime);

    void sendRegainResult(boolean isT2DRegain);

    /**
     * Sets the sender's network type to 1000, replacing the 3 set by suspend.
     */
    void resume();

    /**
     * 关闭聊天窗口
     */
    void closeChatWindow();
}
