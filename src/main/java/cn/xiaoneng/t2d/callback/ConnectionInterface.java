package cn.xiaoneng.t2d.callback;

/**
 * Requests the manager forwards to the connection. A boolean result only tells whether the
 * request was handed on, not why it was not.
 */
public interface ConnectionInterface {
  boolean requestLogin();

  boolean requestUserManager(int action, String userId);

  boolean requestLogout();

  boolean requestUpdateUserInfo(String userInfo);

  boolean requestEndConnection();

  boolean requestTransferUserList(int transferType);

  boolean requestUserRegain();

  void requestDestroy();
}
