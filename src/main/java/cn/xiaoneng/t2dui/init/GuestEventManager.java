/*
 * Keeps one shared SdkListener: getInstance creates the single instance on its first call,
 * setListener replaces the stored listener (null clears it), and getListener returns it, or null
 * until one is set.
 */
package cn.xiaoneng.t2dui.init;

import cn.xiaoneng.t2dui.api.SdkListener;

/**
 * 保存宿主App设置的 SdkListener（SdkHelper.setCallback），供界面回调强制退出、访客进入、留言数等事件。
 */
public class GuestEventManager {

	private static GuestEventManager instance = null;

	private SdkListener listener = null;

	public static GuestEventManager getInstance() {
		if (instance == null) {
			instance = new GuestEventManager();
		}
		return instance;
	}

	private GuestEventManager() {}

	public void setListener(SdkListener listener) {
		this.listener = listener;
	}

	public SdkListener getListener() {
		return listener;
	}
}
