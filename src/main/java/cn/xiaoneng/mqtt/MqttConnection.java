/*
 * Keeps one MQTT connection for a client and host, and passes its state changes and incoming
 * messages on to listeners keyed by app id. The constructor builds the fields and calls
 * initClient, which configures the client, registers this object as the session listener and
 * connects. A successful connect subscribes clientTopic under the internal appId, and that
 * subscription's result moves the state to subscribed, or back to connected. While the state is
 * not subscribed, run() is scheduled on a TaskTimer and moves a stuck state on after stateTimeout.
 * When the last listener is removed, the connection disconnects and removes itself from
 * MqttConnectionManager.
 */
package cn.xiaoneng.mqtt;

import android.text.TextUtils;

import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.TaskTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * Implements Runnable so the TaskTimer can run the state check, and Listener so the session
 * reports transport events and messages here.
 */
public class MqttConnection implements Runnable, Listener {
	/**
	 * These internal states are reduced to a level for listeners: 0 for disconnected, 1 while
	 * connecting, connected or reconnecting, and 2 once subscribed. k_state_none gives 1 in
	 * notifyListeners but 0 in mapState.
	 */
	private static final int k_state_none = 0;
	private static final int k_state_connecting = 1;
	private static final int k_state_connected = 2;
	private static final int k_state_reconnecting = 3;
	private static final int k_state_subscribed = 4;
	private static final int k_state_disconnected = 5;

	private String host = null;
	private String clientId = null;
	private int state = k_state_none;
	/**
	 * Time of the last real state change; isTimedOut measures stateTimeout from this value.
	 */
	private long stateChangeTime = 0;
	/**
	 * Stamped on the first change to a non-subscribed state while it is 0, and reset to 0 on
	 * reaching subscribed.
	 */
	private long retryStartTime = 0;
	/**
	 * Last level sent by notifyListeners, so several changes within one level reach listeners only
	 * once. It starts at 0, which means the first change to disconnected sends nothing.
	 */
	private int notifiedState = 0;
	private String mqttClientId = null;// 连接ID
	/**
	 * This connection subscribes to this topic itself, and only results for this topic move the
	 * state in onChannelResult.
	 */
	private String clientTopic = null;
	/**
	 * The will topic contains mqttClientId. It is registered as the client's will, and disconnect
	 * also publishes to it.
	 */
	private String willTopic = null;
	private String willMessage = null;

	private final int initialState = -1;
	private final long minDelay = 1000L;
	private final long connectTimeout = 3000;

	/**
	 * Delay passed to the timer each time run() is scheduled.
	 */
	private long reconnectDelay = 1000L;
	/**
	 * How long connecting or reconnecting may last before run() moves the state on (20 s).
	 */
	private long stateTimeout = 20000L;
	private long idleTimeout = 3 * 60 * 1000L;
	private TaskTimer timer = null;
	private MQTT mqttClient = null;// MQTT客户端
	private CallbackConnection mqttSession = null;// MQTT会话
	/**
	 * Internal subscriber id. Subscribe callbacks carrying this id go to onChannelResult instead
	 * of to a listener.
	 */
	private String appId = null;
	/**
	 * Listeners keyed by getAppId(); adding a second listener with the same id replaces the first.
	 */
	private Map<String, ConnectionListener> listeners = null;

	/**
	 * mqtt的构造函数
	 * 
	 * @param id
	 *            客户Id
	 * @param url
	 *            mqtt服务地址
	 */

	public MqttConnection(String id, String url) {
		Logger.log("MQTTConnection  进入MQTTConnection，开始初始化; clientid: " + id + "; host: " + url);

		// A null or empty id or url returns before any field is set, and initClient is not called.
		try {
			if (id == null || id.length() <= 0)
				return;

			if (url == null || url.length() <= 0)
				return;

			host = url;
			clientId = id;
			// This id is used both as the broker client id and inside the will topic.
			mqttClientId = AppConfig.generateRandomId();
			clientTopic = "C/" + clientId;
			willTopic = "S/WILL/" + mqttClientId;
			willMessage = "{}";

			// 在没有初始化之前，状态为关闭，避免连接在初始化之前添加
			state = k_state_disconnected;
			// 定义消息接收id
			appId = "MQTTCONNECTION_APPID_" + System.currentTimeMillis();

			// 客户端
			mqttClient = null;
			// 监听器列表，动态分配
			listeners = new ConcurrentHashMap<String, ConnectionListener>();
			// mqtt定时器
			timer = new TaskTimer();

			// Runs after the timer and listener map exist, because initClient schedules on the
			// timer at once.
			initClient();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化MQTT客户端并开始连接
	private void initClient() {

		try {
			// mqttClient stays non-null from here until disconnect clears it, so repeated calls do
			// nothing.
			if (mqttClient != null)
				return;

			Logger.log("MQTTTimer addRunable=1");
			// The state check is scheduled before connecting, so a connect that never completes is
			// caught by the timeout in run().
			timer.addRunnable(this, reconnectDelay);
			// Moves from disconnected to none, which connect() requires, and records
			// stateChangeTime.
			setState(k_state_none);

			mqttClient = new MQTT();
			Logger.log("新建MQTT连接", "init");

			/* host 地址 */
			mqttClient.setHost(host);
			Logger.log("MQTTConnection # init # k_host", host + "," + willTopic + "," + clientId + ", _mqttClientId: " + mqttClientId);
			// 客户端ID
			mqttClient.setClientId(mqttClientId);

			// 连接参数
			mqttClient.setCleanSession(false);
			// Keep-alive interval in seconds, here 180 s.
			mqttClient.setKeepAlive((short) 180);

			/* 默认的账号密码 */
			mqttClient.setUserName("<mqtt-username>");
			mqttClient.setPassword("<mqtt-password>");

			/* will 消息 */
			mqttClient.setWillTopic(willTopic);
			mqttClient.setWillMessage(willMessage);
			mqttClient.setWillQos(QoS.AT_MOST_ONCE);
			mqttClient.setWillRetain(false);

			// Set protocol version
			mqttClient.setVersion("3.1.1");

			// 其他连接参数
			mqttClient.setUseLocalHost(false);
			// -1 allows unlimited reconnect attempts. The delay starts at 1 s, doubles on each
			// attempt and is capped at 3 s, giving 1000, 2000, 3000, 3000 ms.
			mqttClient.setReconnectAttemptsMax(-1L);
			mqttClient.setReconnectDelay(1000L);
			mqttClient.setReconnectDelayMax(3000L);
			mqttClient.setReconnectBackOffMultiplier(2.0);
			mqttClient.setReceiveBufferSize(256 * 1024);
			mqttClient.setSendBufferSize(256 * 1024);
			mqttClient.setTrafficClass(8);
			mqttClient.setMaxReadRate(0x00);
			mqttClient.setMaxWriteRate(0);
			// Library callbacks run on a dispatch queue named after clientId, not on the caller's
			// thread.
			mqttClient.setDispatchQueue(Dispatch.createQueue(clientId));

			// 创建MQTT会话
			mqttSession = mqttClient.callbackConnection();

			Logger.log("MQTTConnection  开启监听");
			// The listener is registered before connect so that connection events and publishes
			// already reach this object.
			mqttSession.listener(this);

			// 连接
			connect();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only starts from none or disconnected, so a call while connecting or connected does nothing.
	 * The callback only logs failure; if the connect never succeeds, run() times out the
	 * connecting state.
	 */
	void connect() {
		if (state == k_state_disconnected || state == k_state_none) {
			setState(k_state_connecting);

			Logger.log("MQTTConnection mqtt准备连接!");
			mqttSession.connect(new Callback<Void>() {
				@Override
				public void onFailure(Throwable value) {
					Logger.log("MQTTConnection mqtt连接失败");
				}

				@Override
				public void onSuccess(Void value) {

					subscribe(appId, clientTopic);

					Logger.log("MQTTConnection mqtt连接成功");
				}
			});
		}
	}

	/**
	 * 清除数据
	 */

	public void disconnect() {

		try {
			Logger.log("MQTTConnectionManager # destory # _mqtt: " + mqttClient);
			if (mqttClient == null)
				return;

			// Listeners see level 0 through setState before the session closes.
			setState(k_state_disconnected);

			if (mqttClient != null) {
				if (mqttSession != null) {
					// Sends the will payload as a retained message on the will topic before the
					// normal disconnect. The results of this publish are ignored.
					mqttSession.publish(willTopic, willMessage.getBytes(), QoS.AT_MOST_ONCE, true, new Callback<Void>() {
						@Override
						public void onSuccess(Void value) {
						}

						@Override
						public void onFailure(Throwable value) {
						}
					});

					Logger.log("MQTTConnection mqtt 断开成功");
					mqttSession.disconnect(null);
					// With the session and client cleared, publish returns early and initClient
					// would build a new client.
					mqttSession = null;
				}
				mqttClient = null;

				Logger.log("MQTTTimer removeRunable=1");
				// Stops the scheduled state checks for this object.
				timer.removeRunnable(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reduces a state to a level and calls onStateChanged on each listener only when that level
	 * differs from notifiedState. For example, connecting, then connected, then reconnecting all
	 * give 1, so only the first of them notifies.
	 */
	private void notifyListeners(int iState) {
		int i_state = -1;
		switch (iState) {
		case k_state_none:
			i_state = 1;
			break;
		case k_state_connecting:
			i_state = 1;
			break;
		case k_state_reconnecting:
			i_state = 1;
			break;
		case k_state_connected:
			i_state = 1;
			break;
		case k_state_subscribed:
			i_state = 2;
			break;
		case k_state_disconnected:
			i_state = 0;
			break;
		}

		// An unknown state leaves i_state at -1, and nothing is sent.
		if (i_state < 0)
			return;
		if (i_state == notifiedState)
			return;

		notifiedState = i_state;

		for (ConnectionListener c : listeners.values()) {
			if (c == null)
				continue;

			c.onStateChanged(notifiedState);
		}
	}

	private void setState(int state) {
		// The same state is a no-op, so stateChangeTime changes only on a real transition, which
		// is what isTimedOut measures.
		if (this.state == state)
			return;

		stateChangeTime = System.currentTimeMillis();
		this.state = state;

		if (retryStartTime == 0 && state != k_state_subscribed)
			retryStartTime = System.currentTimeMillis();

		if (state == k_state_subscribed) {
			Logger.log("MQTTTimer removeRunable=3");
			// Once subscribed, the periodic check stops. onDisconnected() or onFailure(Throwable) schedules it again.
			timer.removeRunnable(this);
			retryStartTime = 0;
		}

		notifyListeners(state);
	}

	/**
	 * True once 20 s have passed since the last change. It stays false while stateChangeTime is
	 * still 0.
	 */
	private boolean isTimedOut() {
		long now = System.currentTimeMillis();

		return stateChangeTime > 0 && (now - stateChangeTime) >= stateTimeout;
	}

	@Override
	public void run() {
		try {
			// Passing the current state makes setState return at once, so stateChangeTime is kept.
			setState(state);

			if (state == k_state_subscribed || state == k_state_none)
				return;

			switch (state) {
			// After 20 s in connecting without onConnected, the state drops to disconnected.
			case k_state_connecting:
				if (isTimedOut() == false)
					break;

				setState(k_state_disconnected);
				break;
			case k_state_connected:

				// An open transport with no confirmed subscription is marked reconnecting at once
				// and the internal subscription is requested again. After a timeout it drops back
				// to connected, which requests it once more.
				setState(k_state_reconnecting);
				subscribe(appId, clientTopic);
				break;
			case k_state_reconnecting:
				if (isTimedOut() == false)
					break;

				setState(k_state_connected);
				break;
			// The disconnected state only waits here; run() never calls connect().
			case k_state_disconnected:
				if (isTimedOut() == false)
					break;

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores every channel except clientTopic. Success moves to subscribed and stops the timer;
	 * failure moves to connected, which a scheduled run() turns into a new subscribe.
	 */
	public void onChannelResult(boolean ret, String channel) {
		if (channel == null)
			return;

		try {
			if (channel.equals(clientTopic) == false)
				return;

			if (ret) {
				setState(k_state_subscribed);
			} else
				setState(k_state_connected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transport is up, so the level is 1. Whether the state reaches subscribed depends on the
	 * clientTopic subscription requested in connect's success callback.
	 */
	@Override
	public void onConnected() {
		Logger.log("MQTTConnection mqtt已经连接");

		if (state == k_state_connected)
			return;

		setState(k_state_connected);
	}

	/**
	 * broadcastState(0) reaches every listener even if the level is already 0. setState can then
	 * send 0 again when notifiedState was 1 or 2. Rescheduling restores the timer check, which
	 * reaching subscribed had removed.
	 */
	@Override
	public void onDisconnected() {
		Logger.log("MQTTConnection mqtt失去连接");

		broadcastState(0);

		if (state == k_state_disconnected)
			return;

		setState(k_state_disconnected);

		Logger.log("MQTTTimer addRunable=2");
		timer.addRunnable(this, reconnectDelay);
	}

	/** 通知失败 */
	@Override
	public void onFailure(Throwable value) {
		Logger.log("MQTTConnection mqtt连接失败");

		broadcastState(0);

		if (state == k_state_disconnected)
			return;

		setState(k_state_disconnected);

		Logger.log("MQTTTimer addRunable=3");
		timer.addRunnable(this, reconnectDelay);
	}

	/**
	 * Sends the given level to every listener without checking or updating notifiedState.
	 */
	private void broadcastState(int istate) {

		for (ConnectionListener c : listeners.values()) {
			if (c == null)
				continue;

			c.onStateChanged(istate);
		}
	}

	/** 通知接收消息 */
	@Override
	public void onPublish(UTF8Buffer topic, Buffer message, Runnable task) {

		try {
			task.run();

			// new String(byte[]) decodes with the platform default charset.
			String str = new String(message.toByteArray());
			String s = topic.toString();

			Logger.log("MQTTConnection mqtt监听中。。。。。jsonmsg=" + str + ";topic=" + s);

			if (s == null || TextUtils.isEmpty(s))
				return;

			Set<String> keys = findListenerIds(s);
			if (keys == null || keys.size() <= 0) {
				for (ConnectionListener c : listeners.values()) {
					if (c == null)
						continue;

					c.onMessageArrived(s, str);
				}
			} else {
				for (String key : keys) {
					ConnectionListener c = listeners.get(key);
					if (c == null)
						continue;

					c.onMessageArrived(s, str);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			task.run();
		}
	}

	/**
	 * Publishes the payload as retained with the given QoS, and reports the outcome only to the
	 * listener under id. It returns silently when there is no session or when topic, payload or
	 * protocol is null.
	 */
	public void publish(final String id, final String topic, final String payload,
			final QoS protocol) {

		try {
			if (mqttSession == null)
				return;

			if (topic == null || payload == null || protocol == null)
				return;

			Logger.log("publish", "topic,_peertopic=" + topic + "," + payload);

			mqttSession.publish(topic, payload.getBytes(), protocol, true, new Callback<Void>() {
				@Override
				public void onSuccess(Void value) {
					ConnectionListener c = listeners.get(id);
					if (c == null)
						return;

					if (c != null)
						c.onPublishResult(true, payload);
				}

				@Override
				public void onFailure(Throwable value) {
					ConnectionListener c = listeners.get(id);
					if (c == null)
						return;

					if (c != null)
						c.onPublishResult(false, payload);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty topic is skipped in subscribeTopics, so no request is sent for it.
	 */
	public void subscribe(final String id, String topic) {

		try {
			subscribeTopics(id, new String[] { topic });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the non-empty topics in one request at QoS AT_LEAST_ONCE. Results for appId go to
	 * onChannelResult for each topic. Other ids get one onSubscribeResult carrying the original
	 * array, and a null id gets no report.
	 */
	public void subscribeTopics(final String id, final String[] topics) {

		if (topics == null)
			return;

		try {
			ArrayList<Topic> subs = new ArrayList<Topic>();

			for (String topic : topics) {
				if (topic == null || topic.length() == 0)
					continue;
				subs.add(new Topic(topic, QoS.AT_LEAST_ONCE));

				Logger.log("MQTTConnection  topic" + topic.toString());
			}

			if (subs.size() == 0)
				return;

			Logger.log("subscribe", "topic" + subs.toArray(new Topic[subs.size()])[0]);

			mqttSession.subscribe(subs.toArray(new Topic[subs.size()]), new Callback<byte[]>() {

				@Override
				public void onSuccess(byte[] value) {
					Logger.log("MQTTConnection  mqtt 订阅成功");

					if (id == null)
						return;

					if (appId.equals(id)) {
						// Walks the original array, so empty topics that were never sent are
						// reported too; onChannelResult ignores anything but clientTopic.
						for (int i = 0; i < topics.length; i++) {
							final String topic = topics[i];
							if (topic == null)
								continue;

							onChannelResult(true, topic);
						}
						return;
					}

					ConnectionListener c = listeners.get(id);
					if (c == null)
						return;

					c.onSubscribeResult(true, topics);

				}

				/** 订阅失败 */
				@Override
				public void onFailure(Throwable value) {
					Logger.log("MQTTConnection  mqtt 订阅失败");

					if (id == null)
						return;

					if (appId.equals(id)) {
						for (int i = 0; i < topics.length; i++) {
							final String topic = topics[i];
							if (topic == null)
								continue;

							onChannelResult(false, topic);
						}
						return;
					}

					ConnectionListener c = listeners.get(id);
					if (c == null)
						return;

					c.onSubscribeResult(false, topics);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unsubscribe(final String id, final String topic) {

		try {
			unsubscribeTopics(id, new String[] { topic });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends every non-empty topic in one unsubscribe request. Its outcome is only logged.
	 */
	public void unsubscribeTopics(final String id, final String[] topics) {

		try {
			if (topics == null || topics.length == 0)
				return;

			ArrayList<UTF8Buffer> subs = new ArrayList<UTF8Buffer>();

			for (String topic : topics) {
				if (topic == null || topic.length() == 0)
					continue;

				Logger.log("MQTTConnection mqtt 反订阅topic=" + topic);
				subs.add(UTF8Buffer.utf8(topic));
			}
			mqttSession.unsubscribe(subs.toArray(new UTF8Buffer[subs.size()]),
					new Callback<Void>() {
						@Override
						public void onSuccess(Void value) {
							Logger.log("MQTTConnection mqtt 取消订阅成功");
						}

						@Override
						public void onFailure(Throwable value) {
							Logger.log("MQTTConnection mqtt 取消订阅失败");
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers under getAppId(), replacing any listener with that id, and sends the current level
	 * from mapState at once. A listener added late therefore learns the state immediately. A null
	 * listener or null id is ignored.
	 */
	public void addListener(ConnectionListener c) {

		try {
			Logger.log("MQTTConnection # addAppConnection # listener: " + c);

			if (c == null)
				return;
			String id = c.getAppId();
			Logger.log("MQTTConnection # addAppConnection # appid: " + id);

			if (id == null)
				return;

			listeners.put(id, c);

			Logger.log("MQTTConnection # addAppConnection # after put _appid2listeners: " + listeners);

			int istate = mapState(state);
			if (istate >= 0)
				c.onStateChanged(istate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a set holding the id of the first listener, in map iteration order, whose
	 * containsTopic(topic) is true, or an empty set. A null topic returns the map's live key set.
	 */
	private Set<String> findListenerIds(String topic) {
		Set<String> ids = new HashSet<String>();
		try {
			if (topic == null)
				return listeners.keySet();

			for (ConnectionListener c : listeners.values()) {
				if (c == null)
					continue;

				if (c.containsTopic(topic) && c.getAppId() != null) {
					ids.add(c.getAppId());
					return ids;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ids;
	}

	/**
	 * Removes by app id, then unsubscribes each of the listener's topics that no remaining
	 * listener claims. For example, if topic T is held only by A, removing A gives an empty set
	 * for T and T is unsubscribed. When no listeners remain, the connection disconnects and
	 * removes itself from the manager by host.
	 */
	public void removeListener(ConnectionListener c) {
		// 查看connection中是否有listener，没有就断开connection。
		try {
			Logger.log("MQTTConnection # removeAppConnection # _appid2listeners: " + listeners + "; mlistener: " + c);

			if (listeners == null || c == null)
				return;

			String id = c.getAppId();
			Logger.log("MQTTConnection # removeAppConnection # appid: " + id);
			if (id == null)
				return;

			// 根据Id移除
			listeners.remove(id);

			Logger.log("MQTTConnection # removeAppConnection # after remove _appid2listeners: " + listeners);

			// 取消订阅没用的Topic
			Set<String> topics = c.getTopics();
			if (topics != null) {
				for (String topic : topics) {
					if (topic == null)
						continue;

					Set<String> ids = findListenerIds(topic);
					if (ids == null)
						continue;

					ids.remove(id);
					if (ids.size() <= 0)
						unsubscribe(id, topic);
				}
			}

			// 销毁这个MQTT连接
			// 发现没有数据的时候，将其销毁
			if (listeners.size() <= 0) {
				// 清除数据
				disconnect();
				// 将其销毁
				MqttConnectionManager.getInstance().removeConnection(host);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the level for addListener's first report, or -1 for an unknown state, which
	 * addListener skips.
	 */
	private int mapState(int mstate) {
		int istate = -1;

		switch (mstate) {
		case k_state_none:
			istate = 0;
			break;
		case k_state_connecting:
			istate = 1;
			break;
		case k_state_reconnecting:
			istate = 1;
			break;
		case k_state_connected:
			istate = 1;
			break;
		case k_state_subscribed:
			istate = 2;
			break;
		case k_state_disconnected:
			istate = 0;
			break;
		}

		return istate;
	}

}
