/*
 * Callbacks into the chat screen. Their names and signatures match the calls ChatManager makes on
 * ChatListener's chatListener for transfer requests and results, reports, pending consultations,
 * closing the window, regain results and text for the input box.
 */
package cn.xiaoneng.tchatui.chatlistener;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;

public interface ChatUiCallback{
    void onNotifyTransfer(ChatTarget obj);

    void onClickFunctionIcon(String iconId, String functionId, Class<?> page);

    /**
     * ChatManager passes true and quitMsgType from handleEvent event 102 as evaluation.
     */
    void onNotifyReported(boolean reported, int evaluation);

    void onNotifyFinishChatWindow();

    void onSendRequestTransferSession(int requestTransferType, String transferTargetID, String transferTargetName, String
            transferReason);

    /**
     * dealStatus defaults to 1 and sessionId to an empty string when ChatManager gets no
     * VisitorUserInfo.
     */
    void onNotifyPendingConsultation(VisitorUserInfo userInfo, int dealStatus, String dealUrl, String siteId, String kfId, String
                                             sessionId);

    void onSendTransferActionResultStatusToChat(String settingID, String settingName, int requestTransferType, int action, String
            transferSourceId, String transferSourceName, TextCountDownTimer countDownTime);

    void onT2DRegainResult(boolean isT2DRegain);

    void onSetMsgInEditText(String message);

    void onNotityStopVoice();
}
