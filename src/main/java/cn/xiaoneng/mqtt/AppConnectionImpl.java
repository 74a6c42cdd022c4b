/*
 * Runs a per-app handshake over an MQTT connection and relays messages between that connection and
 * an application listener. The constructor splits address into host and app name and registers
 * with the MQTT connection for that host. connect() sets state 1. When MQTT reports connected, the
 * object publishes requestServer on the route topic (state 3), takes topic names from the
 * responseServer reply, subscribes to them (state 4) and becomes ready (state 5) once the response
 * topic subscription is acknowledged. While not ready, a TaskScheduler tick calls run() to retry
 * stalled steps. Internal states 0–5 are folded into 0, 1 or 2 before the listener sees them.
 */
package cn.xiaoneng.mqtt;

import cn.xiaoneng.app.api.AppConnection;
import cn.xiaoneng.c.util.JsonMessage;
import cn.xiaoneng.c.util.TaskScheduler;
import cn.xiaoneng.log.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;

public class AppConnectionImpl implements AppConnection, ConnectionListener, Runnable
{	
	/**
	 * Response and redirect topics from the latest responseServer reply; containsTopic and
	 * getTopics read this set.
	 */
	protected Set<String> servers = new HashSet<String>();
	
	/**
	 * Internal state: 0 disconnected, 1 connecting, 2 MQTT connected, 3 server requested, 4
	 * subscribing, 5 ready.
	 */
	protected int state = 0;
	
	/**
	 * Time of the last state change or of the last resend in run(); run() measures checkInterval
	 * and requestTimeout from it.
	 */
	protected long stateChangedTime = 0;
	
	/**
	 * Time the connection first left state 5, or 0 while ready; isTimedOut measures from it.
	 */
	private long disconnectedSince = 0;
	
	protected long retryInterval = 5000;
	
	protected long requestTimeout = 10000;
	
	private long checkInterval = 10000; 
	
	/**
	 * After this long away from ready, reportState turns connecting into disconnected and lets
	 * disconnected through.
	 */
	private long disconnectTimeout = 20000;
	
	private long tickInterval = 1000;
	
	protected cn.xiaoneng.app.api.ConnectionListener listener = null;
	
	protected String appId;
	
	protected String userId;
	
	protected String clientId;
	
	protected String address;
	
	private String targetUserId;
	
	private String sessionId;
	
	protected String host;
	
	protected String appName;
	
	/**
	 * Last value passed to listener.onStateChanged, so each value is reported only when it
	 * changes.
	 */
	protected int reportedState = 0;
	
	/**
	 * Topic the requestServer message is published to, S/ROUTE/<appName>.
	 */
	protected String routeTopic;
	
	protected String responseTopic;
	
	/**
	 * Topic that application messages are published to; it stays null until a responseServer
	 * reply, so publish drops messages until then.
	 */
	protected String peerTopic;
	
	protected String redirectTopic;
	
	protected MqttConnection mqttClient;	
	
	/**
	 * address格式：address = [host]/[appname]
	 */
	public AppConnectionImpl(String appId, String userId, String clientid, String address, String targetUserId, String sessionId, cn.xiaoneng.app.api.ConnectionListener listener)
	{
		// Any missing argument returns early with mqttClient left null, which makes connect and
		// disconnect return at once.
		try
		{
			if(appId == null || appId.length() <= 0)
			{
				return;
			}
			
			if(userId == null || userId.length() <= 0)
			{
				return;
			}
	
			if (clientid == null || clientid.length() <= 0)
			{
				return;
			}
	
			if (address == null || address.length() <= 0)
			{
				return;
			}
			
			if(listener == null)
			{
				return;
			}
			
			this.appId = appId;
			
			this.userId = userId;
			
			this.clientId = clientid;
			
			this.address = address;
			
			this.targetUserId = targetUserId;
			
			this.sessionId = sessionId;
			
			this.host = getHost(address);

			this.appName = getAppName(address);
			
			Logger.info("_host", "APPConnection connecting! address,_host,_appname="+address+","+host+","+appName);

			this.routeTopic = new StringBuffer().append("S").append("/").append("ROUTE").append("/").append(appName).toString();
	
			if(host == null || host.length() <= 0 || routeTopic == null || routeTopic.length() <= 0)
			{
				return;
			}

			this.responseTopic = null;
			this.peerTopic = null;
			this.redirectTopic = null;
			
			this.listener = listener;
			
			MqttConnectionManager.getInstance().init(clientid, userId);
			
			mqttClient = MqttConnectionManager.getInstance().getConnection(host);

			// Registering this object routes MQTT state changes, messages and subscribe results
			// into the handshake below.
			mqttClient.addListener(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 将内部状态换算为对外状态并通知监听者
	 * @param state
	 */
	private void reportState(int state)
	{
		int reportState = 0;
		
		// States 1 to 4 all count as connecting (1), and only 5 counts as ready (2).
		switch(state)
		{
			// disconnect
			case 0:
				reportState = 0;
				break;
				
			// connecting
			case 1:
				reportState = 1;
				break;
			
			// connected
			case 2:
				reportState = 1;
				break;
				
			// authenticating
			case 3:
				reportState = 1;
				break;
				
			// confirmed
			case 4:
				reportState = 1;
				break;
				
			//ready
			case 5:
				reportState = 2;
				break;
		}
		
		// 未超时前不报告断开；超时后仍未就绪则报告为断开
		try
		{
			// 是否超时
			boolean isTimeout = isTimedOut();

			// Example: the connection leaves ready at t; a drop to 0 at t+5s is suppressed, and
			// still sitting in state 3 at t+25s is reported as 0.
			if (isTimeout && reportState == 1)
			{
				reportState = 0;
			}

			if (reportState == 0 && !isTimeout)
			{
				return;
			}

			if (reportState != reportedState)
			{
				reportedState = reportState;

				listener.onStateChanged(reportState);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置内部状态，状态改变时返回true
	 * 
	 * @param state
	 * @return
	 */
	private boolean setState(int state)
	{
		long now = System.currentTimeMillis();

		// disconnectedSince is set only on the first non-ready state, so later moves among 0–4
		// keep the original start time; it is updated even when the state itself does not change.
		if (disconnectedSince == 0
				&& state != 5)
		{
			disconnectedSince = now;
		}

		if (state == 5)
		{
			disconnectedSince = 0;
		}
		
		if (this.state == state)
		{
			return false;
		}
		
		// Any non-ready state keeps the tick task scheduled so run() can retry, and reaching ready
		// stops it.
		if(state == 5)
		{
			TaskScheduler.getInstance().removeTask(this);
		}
		else
		{
			TaskScheduler.getInstance().addTask(this, tickInterval);
		}

		this.state = state;

		stateChangedTime = new Date().getTime();		
		
		reportState(state);

		return true;
	}
	
	private boolean isTimedOut()
	{
		long now = System.currentTimeMillis();
		
		// Example with disconnectTimeout 20000: leaving ready at 1000 ms and checking at 21000 ms
		// gives true.
		return disconnectedSince > 0 && (now - disconnectedSince) >= disconnectTimeout;
	}
	
	/**
	 * 根据address获取appName，地址格式：address = [host]/[appname]
	 * @param address
	 * @return
	 */
	private String getAppName(String address)
	{
		try
		{
			// Everything after the last '/' is the app name; no '/', or a '/' only at index 0,
			// yields an empty name.
			int endpos = address.lastIndexOf("/");

			if (endpos <= 0)
				return "";

			int startpos = endpos + 1;

			int endposs = address.length();

			return address.substring(startpos, endposs);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return address;
		}
	}
	
	/**
	 * 根据address获取host地址，地址格式：address = [host]/[appname]
	 * @param address
	 * @return
	 */
	private String getHost(String address)
	{
		try
		{
			// Replacing '//' with '++' keeps the length but hides a scheme's double slash, so the
			// first remaining '/' ends the host; with no such '/', the whole address is the host.
			int endpos = address.replace("//", "++").indexOf("/");
			if (endpos <= 0)
				return address;

			int startpos = 0;
			int endposs = endpos;

			return address.substring(startpos, endposs);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			return address;
		}
	}

	@Override
	public String getAppId()
	{
		return appId;
	}

	@Override
	public boolean containsTopic(String server)
	{
		if(server == null)
		{
			return false;
		}
		
		return servers.contains(server);
	}

	@Override
	public Set<String> getTopics()
	{
		return servers;
	}

	@Override
	public void onSubscribeResult(boolean server, String[] topics)
	{
		try
		{
			if(topics == null || topics.length <= 0)
			{
				return;
			}
			
			boolean retry = false;
			
			// Only a result that covers responseTopic counts; other topics on the same connection
			// are ignored.
			for(int i=0; i<topics.length; ++i)
			{
				String topic = topics[i];
				
				if(topic == null)
					continue;
				
				if(!responseTopic.equals(topic))
					continue;
				
				retry = true;
				break;
			}
			
			if(!retry)
				return;
			
			// A false server flag leaves the state at 4, where run() resubscribes after
			// requestTimeout.
			if(server)
			{
				setState(5);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void onPublishResult(boolean ispublish, String topic)
	{

		try
		{
			listener.onResult(ispublish, topic);	
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	@Override
	public void onMessageArrived(String topic, String message)
	{
		try
		{
			if(topic == null || topic.trim().length() == 0)
			{
				return;
			}
			
			// Before a responseServer reply both topics are null, so every message falls through
			// to handleResponse.
			if(topic.equals(responseTopic))
			{
				listener.onMessage(message);		
				
			}
			else if(topic.equals(redirectTopic))
			{
				handleRedirect(message);
			}
			else
			{
				handleResponse(message);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void handleResponse(String message)
	{
		try
		{
			JsonMessage jmsg = new JsonMessage(message);
			
			String method = jmsg.getMethod();
			
			if(method == null || method.length() <= 0)
			{
				return;
			}
			
			if (!method.trim().toLowerCase().equals("responseserver"))
			{
				return;
			}
			
			// Expected params order: 0 peer topic, 1 redirect topic, 2 response topic, 3 app id, 4
			// session id; replies carrying another app id are ignored.
			JSONArray params = jmsg.getParams();
			
			if(params == null || params.length() <= 0)
			{
				return;
			}
			
			String appid = params.optString(3, null);
			
			if(!this.appId.equals(appid))
			{
				return;
			}
			
			this.peerTopic = params.optString(0, null);
			
			this.redirectTopic = params.optString(1, null);
			
			this.responseTopic = params.optString(2, null);
			
			this.sessionId = params.optString(4, null);
			
			// The set is replaced rather than extended, so topics from an earlier reply stop
			// matching containsTopic.
			servers.clear();
			
			servers.add(this.responseTopic);
			
			servers.add(this.redirectTopic);
			
			subscribeResponseTopics();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void handleRedirect(String message)
	{
		try
		{
			// A message on the redirect topic restarts the handshake from state 3 with a new
			// requestServer.
			requestServerAddress();		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onStateChanged(int state)
	{
		// 0 = mqtt连接断开了   1 = 正在连接  2 = mqtt已经连接了
		if (state == 0)
		{
			// 断开连接了
			markDisconnected();
		}

		if (state == 1)
		{
			markConnecting();
		}

		// A repeated connected notification does nothing, because requestServerIfNeeded proceeds
		// only when setState(2) reports a change.
		if (state == 2)
		{
			// mqtt已经连接好了
			requestServerIfNeeded();
		}
	}
	
	private void requestServerAddress()
	{
		try
		{

			Logger.info("doRequestServer","APPConnection _applistener != null!");
			
			sendServerRequest();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void sendServerRequest()
	{
		try
		{
			// State 3 is set before publishing, so run() resends the request if no reply arrives
			// within requestTimeout.
			setState(3);
			
			// 未指定时使用空字符串
			if (targetUserId == null)
			{
				// The fields themselves are overwritten, so afterwards getSessionId returns an
				// empty string rather than null.
				targetUserId = "";
			}

			if (sessionId == null)
			{
				sessionId = "";
			}

			String[] params = new String[]
			{ userId, clientId, appId, targetUserId, sessionId };

			String jmsg = new JsonMessage("requestServer", params).toString();
			
			// Published at most once; a lost request is covered by the resend in run().
			mqttClient.publish(appId, routeTopic, jmsg, QoS.AT_MOST_ONCE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void subscribeResponseTopics()
	{
		try
		{
			// The state stays 4 until onSubscribeResult confirms responseTopic and moves it to 5.
			setState(4);

			String[] topics = new String[] { responseTopic, redirectTopic };

			mqttClient.subscribeTopics(appId, topics);	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void requestServerIfNeeded()
	{
		try
		{
			boolean changed = setState(2);
			
			if(!changed)
			{
				return;
			}
			
			requestServerAddress();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void markDisconnected()
	{
		try
		{
			setState(0);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	private void markConnecting()
	{
		try
		{
			setState(1);
			
			return;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}	
	}
	
	@Override
	public void run()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			long difference = now - stateChangedTime;
			
			// Nothing happens within checkInterval of the last change, or before any change has
			// been recorded.
			if(stateChangedTime <= 0 || difference < checkInterval)
			{
				return;
			}
			
			switch(state)
			{
				// Case 0 has no break, so a lingering disconnect also runs markConnecting; then,
				// after the switch, requestServerIfNeeded moves to 2 and publishes requestServer.
				case 0:
					markDisconnected();
				case 1:
					markConnecting();
					break;
				// A stalled state 2 reaches requestServerIfNeeded below, but setState(2) reports
				// no change, so nothing is sent.
				case 2:
					break;
				case 3:
				case 4:
					// A stalled server request or subscription is sent again after requestTimeout.
					if(difference < requestTimeout)
					{
						return;
					}
					// Resetting stateChangedTime restarts the wait, which setState would not do
					// since the state is unchanged; reportState lets a long stall surface as
					// disconnected.
					stateChangedTime = now;
					reportState(state);
					if(state == 3)
					{
						sendServerRequest();
					}
					else
					{
						subscribeResponseTopics();
					}
					return;
				default:
					// 5 has no task.
					return;
			}
			
			requestServerIfNeeded();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void connect()
	{
		try
		{
			Logger.info("APPConnection connecting!");
			
			if(mqttClient == null)
			{
				Logger.info("APPConnection mqtt == null!");
				return;
			}
			
			// Past connecting (the route handshake under way or done, e.g. on a host whose MQTT link was
			// up already) nothing is reset. Otherwise setting state 1 first starts the tick task before
			// MQTT connects.
			if(state >= 2)
			{
				return;
			}
			setState(1);
			
			mqttClient.connect();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void disconnect()
	{
		try
		{
			if(mqttClient == null)
			{
				return;
			}
			Logger.info("准备断开连接");
			// The listener hears 0 only if disconnectTimeout has already passed since leaving
			// ready; otherwise reportState suppresses it.
			setState(0);
			
			// setState(0) reschedules the tick task, so it is removed again here to stop run()
			// from reconnecting.
			TaskScheduler.getInstance().removeTask(this);
				
			Logger.info("准备断开连接2");
			mqttClient.removeListener(this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void publish(String message)
	{
		try
		{
			Logger.info("publishWithACK", "_appid,_peertopic="+appId+","+peerTopic);
			
			if(appId == null || appId.trim().length() == 0)
			{
				return;
			}
			
			if(peerTopic == null || peerTopic.trim().length() == 0)
			{
				
				return;
				
			}
			
			if(message == null || message.trim().length() ==0)
			{
				return;
			}
			
			// Application messages use at-least-once delivery to the peer topic, unlike the
			// at-most-once route request.
			mqttClient.publish(appId, peerTopic, message, QoS.AT_LEAST_ONCE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public String getSessionId()
	{
		return this.sessionId;
	}
}
