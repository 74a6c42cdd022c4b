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
	void init(Application application);

	/**
	 * 开始登录SDK
	 *
	 * @param siteId    企业ID
	 * @param userName  客服账号
	 * @param password  密码
	 * @param callback  登录结果回调
	 */
	void login(String siteId, String userName, String password, LoginCallback callback);

	/**
	 * 设置SDK监听
	 * @param listener
	 */
	void setCallback(SdkListener listener);

	/**
	 * Ends the session started by login.
	 */
	void logout();
}
