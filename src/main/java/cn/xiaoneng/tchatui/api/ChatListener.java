/*
 * Message callbacks for the host app, registered with ChatApi.addChatCallback. ChatManager reports
 * a start that fails and is neither silent nor hidden through onError with code 604.
 */
package cn.xiaoneng.tchatui.api;

/**
 * 文件描述：TChat聊天SDK的回调
 */
public interface ChatListener {
    /**
     * 返回sdk错误提示
     */
    void onError(int err);

    void onClickFunctionIcon(String sessionId, String type);

    void onChatMsg(boolean isMySend, String content, String contentType, String from, String sid, long time);

    void onUnReadMsg(String time, String content, String fuid, String ftype, int unReadCount);

    void onClickMatchedStr(String strKey, String strValue);

    void onClickShowGoods(int elementID, int type, String name, String id, String url, String price, String description, String timestamp);

}
