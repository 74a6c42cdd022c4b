package cn.xiaoneng.mqtt;

import java.util.Set;

/**
 * onConnectionState uses 0 disconnected, 1 connecting, 2 connected.
 */
public abstract interface ConnectionListener
{	
	
	public abstract void onConnectionState(int state);
	
	public abstract void onTopicMessage(String topic, String message);
	
	public abstract void onResult(boolean ispublish, String topic);
	
	public abstract void onServersChanged(boolean server, String[]topics);
	
	public abstract boolean isServer(String server);
	
	public abstract String getAppId();
	
	public abstract Set<String> getServers();
}
