package cn.xiaoneng.t2d.callback;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.t2d.user.model.CustomerUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;

import java.util.ArrayList;

/**
 * View callbacks. onStart, onEnd, onCancel and onError take no key, so an implementer cannot tell
 * from the arguments which item they concern.
 */
public interface T2DViewListener {
  void onStep(int step);

  void onListUpdated(int type, ArrayList<TransferPlatform> platforms);

  void onTimeUpdated(String key, long time);

  void onCustomerUpdated(String key, CustomerUserInfo customer);

  void onVisitorUpdated(String key, VisitorUserInfo visitor);

  void onChatTarget(String first, String second, ChatTarget target);

  void onItemUpdated(String first, String second, String third, String fourth);

  void onFlag(boolean flag, String message);

  void onResult(boolean success, int code, String message);

  void onCustomerResult(boolean success, int code, CustomerUserInfo customer, String message);

  void onStart();

  void onEnd();

  void onStateChanged(int state);

  void onCancel();

  void onError(int code);
}
