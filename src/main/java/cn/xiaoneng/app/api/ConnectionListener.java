/*
 * Callbacks an application receives for connection state, incoming messages and publish results.
 */
package cn.xiaoneng.app.api;

public abstract interface ConnectionListener
{
	public abstract void onStateChanged(int state);
	
	public abstract void onMessage(String message);
	
	public abstract void onResult(boolean ispublish, String topic);
}
