/*
 * Application-facing operations to connect, publish to the peer, disconnect and read the session.
 */
package cn.xiaoneng.app.api;

public abstract interface AppConnection
{
	public abstract void connect();

	public abstract void publish(String message);
	
	public abstract void disconnect();
	
	public abstract String getSessionId();
}
