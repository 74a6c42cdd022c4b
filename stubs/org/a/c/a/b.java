/*
 * Stand-in/replacement for the MQTT client: org.a.c.a.b is the short name of mqtt-client 1.16's
 * CallbackConnection. This adapter hands every call on to the library's connection, and translates the
 * library's Listener and Callback calls into the short-named c and a<T> (topics and bodies wrapped in
 * org.a.a.g / org.a.a.c). A null callback is a callback that does nothing.
 */
package org.a.c.a;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;

public class b {

	private final CallbackConnection connection;

	b(CallbackConnection connection) {
		this.connection = connection;
	}

	/** listener(Listener) */
	public b a(final c listener) {
		connection.listener(listener == null ? null : new Listener() {
			@Override
			public void onConnected() {
				listener.c();
			}

			@Override
			public void onDisconnected() {
				listener.d();
			}

			@Override
			public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
				listener.a(new org.a.a.g(topic), new org.a.a.c(body), ack);
			}

			@Override
			public void onFailure(Throwable value) {
				listener.a(value);
			}
		});
		return this;
	}

	/** connect(Callback) */
	public void a(a<Void> cb) {
		connection.connect(callback(cb));
	}

	/** publish(topic, payload, qos, retain, Callback) */
	public void a(String topic, byte[] payload, g qos, boolean retain, a<Void> cb) {
		connection.publish(topic, payload, qos.qos, retain, callback(cb));
	}

	/** subscribe(Topic[], Callback<byte[]>): the answer holds the granted QoS of each topic */
	public void a(h[] topics, a<byte[]> cb) {
		connection.subscribe(topics, callback(cb));
	}

	/** unsubscribe(UTF8Buffer[], Callback) */
	public void a(org.a.a.g[] topics, a<Void> cb) {
		UTF8Buffer[] names = new UTF8Buffer[topics.length];
		for (int i = 0; i < topics.length; i++)
			names[i] = topics[i].buffer();
		connection.unsubscribe(names, callback(cb));
	}

	/** disconnect(Callback) */
	public void d(a<Void> cb) {
		connection.disconnect(callback(cb));
	}

	private static <T> Callback<T> callback(final a<T> cb) {
		return new Callback<T>() {
			@Override
			public void onSuccess(T value) {
				if (cb != null)
					cb.a(value);
			}

			@Override
			public void onFailure(Throwable value) {
				if (cb != null)
					cb.a(value);
			}
		};
	}
}
