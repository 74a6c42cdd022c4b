/*
 * Session callbacks for the host app, registered through ChatApi.addSessionCallback.
 * EvaluationConfig calls onGuestInfoChangedFromTChat when a user without the marker id joins. It
 * calls onInvitationResponse or onTransferActionResult when a transfer action arrives while no
 * chat screen is shown.
 */
package cn.xiaoneng.tchatui.api;

import cn.xiaoneng.c.util.TextCountDownTimer;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;

public interface ActionListener {

    void onGuestInfoChangedFromTChat(String settingID, String info, int idType, int count);

    void onPendingConsultationDealed(VisitorUserInfo userInfo);

    void onDeviceType(String settingID, String settingName, String sessionID, int deviceType);

    void onInvitationResponse(final String srcId, final String sid, final int _transferActionState, final String notify, final int requestTransferType);

    void onTransferActionResult(int type, String settingID, String sessionID, int requestTransferType, int action, String srcId, String notify, TextCountDownTimer countDownTime);

    void onRefuseVisitor(String settingId, int reason);

    void onChatSessionNum(int count);
}
