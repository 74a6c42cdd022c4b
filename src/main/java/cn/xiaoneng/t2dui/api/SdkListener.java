package cn.xiaoneng.t2dui.api;

/**
 * Callbacks from the SDK to the host app.
 */
public interface SdkListener {
	/**
	 * 强制退出
	 * @param type
	 * @return true-开发者已处理强制退出； false-由SDK默认处理
	 */
	public boolean onForceQuitInSdk(int type);
	
	/**
	 * 消息未读通知
	 * @param unreadCount
	 */
	public void onUnreadMsgInfo(int unreadCount);

	/**
	 * 用户请求人工
	 */
	public void onGuestComingIndication(boolean flag, String clientNo, String info);

	/**
	 * 当前留言人数的回调
	 * @param dep
	 * @param count
	 */
	public void onLeaveMessageCount(int dep, int count);
}
