/*
 * Singleton that caches one MqttConnection per host, each created with the client id passed to
 * init. getConnection returns null until init has stored a non-empty id and host. After that it
 * creates a connection on the first request for a host and reuses it on later requests.
 * destroyInstance disconnects every cached connection and discards the singleton.
 */
package cn.xiaoneng.mqtt;

import cn.xiaoneng.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class MqttConnectionManager {
	private static MqttConnectionManager instance = null;

	private Map<String, MqttConnection> connections = null;
	private String clientId = null;
	private String host = null;
	private boolean initialized = false;

	private MqttConnectionManager() {
		super();

		connections = new HashMap<String, MqttConnection>();
		clientId = null;
		host = null;

	}

	/**
	 * Creates the instance on first use. After destroyInstance, the next call creates a fresh one
	 * that is not initialized.
	 */
	public static MqttConnectionManager getInstance() {
		if (instance == null) {
			instance = new MqttConnectionManager();
		}

		return instance;
	}

	public static void destroyInstance() {
		try {
			Logger.log("MQTTConnectionManager # destroyInstance # _instance: " + instance);

			if (instance == null)
				return;

			instance.destroyAll();

			instance = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves connections null, and destroyInstance discards the instance right after.
	 */
	private void destroyAll() {
		try {
			Logger.log("MQTTConnectionManager # destory # _host2mqtt: " + connections);

			for (MqttConnection c : connections.values()) {
				if (c == null)
					continue;
				c.disconnect();
			}

			connections.clear();
			connections = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both values must be non-empty; otherwise earlier settings stay and initialized is unchanged.
	 */
	public void init(String id, String tmphost) {
		try {
			if (tmphost == null || tmphost.length() <= 0)
				return;

			if (id == null || id.length() <= 0)
				return;

			host = tmphost;
			clientId = id;

			initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key is the host string exactly as passed, so two spellings of one server address get
	 * separate connections.
	 */
	public MqttConnection getConnection(String host) {
		try {
			Logger.log("MQTTConnectionManager # getMQTT # _init: " + initialized + "; _clientid: " + clientId
					+ "; host: " + host + "; _host2mqtt: " + connections);

			if (initialized == false)
				return null;

			if (host == null || host.length() <= 0)
				return null;

			MqttConnection c = connections.get(host);
			if (c == null) {
				c = new MqttConnection(clientId, host);
				connections.put(host, c);
			}

			return c;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Only drops the map entry. MqttConnection.removeListener calls disconnect before it calls
	 * this method.
	 */
	public void removeConnection(String tmphost) {
		try {
			Logger.log("MQTTConnectionManager # removeMQTT # host: " + tmphost + "; _host2mqtt: " + connections);

			if (tmphost == null || tmphost.length() <= 0)
				return;

			if (connections.containsKey(tmphost) == false)
				return;

			connections.remove(tmphost);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
