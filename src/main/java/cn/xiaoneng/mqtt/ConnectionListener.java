/*
 * Callbacks an MQTT connection delivers to a registered client, plus queries about which app and
 * topics that client owns.
 */
package cn.xiaoneng.mqtt;

import java.util.Set;

/**
 * onStateChanged uses 0 disconnected, 1 connecting, 2 connected.
 */
public abstract interface ConnectionListener
{	
	
	public abstract void onStateChanged(int state);
	
	public abstract void onMessageArrived(String topic, String message);
	
	public abstract void onPublishResult(boolean ispublish, String topic);
	
	public abstract void onSubscribeResult(boolean server, String[]topics);
	
	/**
	 * AppConnectionImpl answers true for its response or redirect topic after a responseServer
	 * reply.
	 */
	public abstract boolean containsTopic(String server);
	
	public abstract String getAppId();
	
	public abstract Set<String> getTopics();
}
