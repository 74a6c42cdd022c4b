package cn.xiaoneng.tchatui.api;

public class ChatApiFactory {

    private static ChatApi instance;

    /**
     * Returns ChatManager.getInstance(), the one ChatManager, taken on the first call.
     */
    public static ChatApi getInstance(){
        if(instance == null) {
            instance = cn.xiaoneng.tchatui.chatlistener.ChatManager.getInstance();
        }
        return instance;
    }

}
