package cn.xiaoneng.t2dui.api;

import android.app.Application;

/**
 * Entry point for the host app: initialize first, then log in.
 */
public interface SdkController {
	/**
	 * 初始化SDK
	 *
	 * @param application
	 */
	void initialize(Application application);

	/**
	 * 开始登录SDK
	 *
	 * @param id        客户在商家系统中的id
	 * @param nick      客户的昵称
	 * @param sdkKey    SDK的key
	 * @param callback  登录结果回调
	 */
	void login(String id, String nick, String sdkKey, LoginCallback callback);

	/**
	 * 设置SDK监听
	 * @param listener
	 */
	void setSdkListener(SdkListener listener);

	/**
	 * Ends the session started by login.
	 */
	void logout();
}
