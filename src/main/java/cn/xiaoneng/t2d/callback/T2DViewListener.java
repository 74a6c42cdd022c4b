/*
 * UI-facing events that largely mirror ConnectionListener but carry typed user models.
 * onUserChanged is overloaded for customer and visitor info, login results add a loginStatus and a
 * CustomerUserInfo, and a transfer arrives as onTransferGuestSession with a ChatTarget. Some
 * events here, such as onUntreatedMsgNumChanged, have no ConnectionListener counterpart, and some
 * there, such as onNotifyIgnored, have none here.
 */
package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;

import java.util.ArrayList;

/**
 * View callbacks, from the connection manager to the UI. onRecentUsersUpdated, onNotifyLogout and
 * onNotifyRelogin carry no data; the manager holds the state they concern.
 */
public interface T2DViewListener {
  void onNetworkConnectStatus(int connectStatus);

  void onNotifyTransferUserList(int transferType, ArrayList<TransferPlatform> platforms);

  void onUserCode(String userCode, long loginTime);

  void onUserChanged(String userId, CustomerUserInfo customer);

  void onUserChanged(String userId, VisitorUserInfo visitor);

  void onTransferGuestSession(String guestUserId, String chatSessionId, ChatTarget target);

  void onUserChat(String userId, String userName, String chatSessionId, String message);

  void onConnectResult(boolean success, String failedReasonId);

  void onRegainResult(boolean success, int regState, String userInfo);

  void onLoginResult(boolean success, int loginStatus, CustomerUserInfo customer, String failedReasonId);

  void onRecentUsersUpdated();

  void onNotifyLogout();

  void onUntreatedMsgNumChanged(int num);

  void onNotifyRelogin();

  void onNotifyTransferGroup(int transferType);
}
