package cn.xiaoneng.t2d.callback;

/**
 * Boolean state queries plus reset. None of them report why a check failed.
 */
public interface ConnectionInterface {
  boolean isConnected();

  boolean checkValue(int type, String value);

  boolean isLoggedIn();

  boolean isAvailable(String value);

  boolean isReady();

  boolean isEnabled(int type);

  boolean isBusy();

  void reset();
}
