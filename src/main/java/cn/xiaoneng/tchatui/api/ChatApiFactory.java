package cn.xiaoneng.tchatui.api;

public class ChatApiFactory {

    private static ChatApi instance;

    /**
     * Creates one ChatManager on first call and returns it afterwards. That constructor also sets
     * ChatManager.getInstance().
     */
    public static ChatApi getInstance(){
        if(instance == null) {
            instance = new cn.xiaoneng.tchatui.chatlistener.ChatManager();
        }
        return instance;
    }

}
