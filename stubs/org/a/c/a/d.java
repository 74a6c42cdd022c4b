/*
 * Stand-in/replacement for the MQTT client: org.a.c.a.d is the short name of mqtt-client 1.16's MQTT (the
 * connection settings). This adapter is the library's MQTT itself, with the short-named setters the project
 * calls handed on to the readable ones, and b() = callbackConnection() wrapped in the adapter b.
 */
package org.a.c.a;

import java.net.URISyntaxException;

import org.fusesource.hawtdispatch.DispatchQueue;
import org.fusesource.mqtt.client.MQTT;

public class d extends MQTT {

	/** setHost(String), e.g. "tcp://host:1883" */
	public void g(String host) throws URISyntaxException {
		setHost(host);
	}

	/** setClientId(String) */
	public void a(String clientId) {
		setClientId(clientId);
	}

	/** setCleanSession(boolean) */
	public void a(boolean cleanSession) {
		setCleanSession(cleanSession);
	}

	/** setKeepAlive(short seconds) */
	public void a(short keepAlive) {
		setKeepAlive(keepAlive);
	}

	/** setWillQos(QoS) */
	public void a(g willQos) {
		setWillQos(willQos.qos);
	}

	/** setReconnectAttemptsMax(long), -1 = no limit */
	public void a(long reconnectAttemptsMax) {
		setReconnectAttemptsMax(reconnectAttemptsMax);
	}

	/** setReconnectBackOffMultiplier(double) */
	public void a(double multiplier) {
		setReconnectBackOffMultiplier(multiplier);
	}

	/** setMaxReadRate(int), 0 = no limit */
	public void a(int maxReadRate) {
		setMaxReadRate(maxReadRate);
	}

	/** setDispatchQueue(DispatchQueue) */
	public void a(DispatchQueue queue) {
		setDispatchQueue(queue);
	}

	/** setPassword(String) */
	public void b(String password) {
		setPassword(password);
	}

	/** setWillRetain(boolean) */
	public void b(boolean willRetain) {
		setWillRetain(willRetain);
	}

	/** setReconnectDelay(long ms) */
	public void b(long reconnectDelay) {
		setReconnectDelay(reconnectDelay);
	}

	/** setMaxWriteRate(int), 0 = no limit */
	public void b(int maxWriteRate) {
		setMaxWriteRate(maxWriteRate);
	}

	/** callbackConnection() */
	public b b() {
		return new b(callbackConnection());
	}

	/** setUserName(String) */
	public void c(String userName) {
		setUserName(userName);
	}

	/** setUseLocalHost(boolean) */
	public void c(boolean useLocalHost) {
		setUseLocalHost(useLocalHost);
	}

	/** setReconnectDelayMax(long ms) */
	public void c(long reconnectDelayMax) {
		setReconnectDelayMax(reconnectDelayMax);
	}

	/** setReceiveBufferSize(int) */
	public void c(int receiveBufferSize) {
		setReceiveBufferSize(receiveBufferSize);
	}

	/** setWillMessage(String) */
	public void d(String willMessage) {
		setWillMessage(willMessage);
	}

	/** setSendBufferSize(int) */
	public void d(int sendBufferSize) {
		setSendBufferSize(sendBufferSize);
	}

	/** setVersion(String), e.g. "3.1.1" */
	public void e(String version) {
		setVersion(version);
	}

	/** setTrafficClass(int) */
	public void e(int trafficClass) {
		setTrafficClass(trafficClass);
	}

	/** setWillTopic(String) */
	public void f(String willTopic) {
		setWillTopic(willTopic);
	}
}
