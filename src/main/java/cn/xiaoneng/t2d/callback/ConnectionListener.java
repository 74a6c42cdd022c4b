/*
 * Events a connection reports upward: channel and network status, connect, login and regain
 * results, user code assignment, user, list and chat updates, and session or group transfers. User
 * details arrive as plain String userInfo here, while T2DViewListener delivers typed
 * CustomerUserInfo or VisitorUserInfo, so the implementer converts between them before notifying
 * the view.
 */
package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.model.TransferPlatform;

import java.util.ArrayList;

/**
 * Connection event callbacks, from the connection to its manager.
 */
public interface ConnectionListener {
  void onNotifyMessageChannel(int eventType, String reason, String param);

  void onNotifyTransferUserList(int transferType, ArrayList<TransferPlatform> platforms);

  void onNotifyIgnored(String info);

  void onUserCode(String userCode, long loginTime);

  void onUserChanged(String userId, String userInfo);

  void onNotifyTransferSession(String sessionId, String targetId, String visitorIds, int transferType, String message, String serviceId);

  void onUserChat(String userId, String userName, String chatSessionId, String message);

  void onUserList(String userType, ArrayList<String> users, boolean updateType, int sendKey, int totalUser);

  void onRegainResult(boolean success, int regState, String userInfo);

  void onConnectResult(boolean success, String failedReasonId);

  void onLoginResult(boolean success, String userInfo, String failedReasonId);

  void onNetworkConnectStatus(int connectStatus);

  void onNotifyTransferGroup(int transferType);
}
