package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.model.TransferPlatform;

import java.util.ArrayList;

/**
 * Connection event callbacks. Parameters named first, second and so on have no stated meaning
 * here, so callers and implementers must agree on their order.
 */
public interface ConnectionListener {
  void onLoginResult(int code, String first, String second);

  void onMessagesLoaded(int type, ArrayList<TransferPlatform> platforms);

  void onTextReceived(String text);

  void onTimestamp(String key, long time);

  void onPairReceived(String key, String value);

  void onSessionUpdated(String first, String second, String third, int type, String fourth, String fifth);

  void onFileReceived(String first, String second, String third, String fourth);

  void onGroupUpdated(String groupId, ArrayList<String> members, boolean flag, int first, int second);

  void onConnectResult(boolean success, int code, String message);

  void onAuthResult(boolean success, String message);

  void onSendResult(boolean success, String first, String second);

  void onProgress(int progress);

  void onStatusChanged(int status);
}
