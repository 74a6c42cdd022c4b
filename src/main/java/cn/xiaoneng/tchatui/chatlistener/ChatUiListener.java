package cn.xiaoneng.tchatui.chatlistener;

import cn.xiaoneng.core.message.ChatEventListener;

/**
 * 功能描述：会话界面事件监听
 */
public interface ChatUiListener extends ChatEventListener {

}
