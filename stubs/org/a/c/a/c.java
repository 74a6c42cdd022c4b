/*
 * Stand-in/replacement for the MQTT client: org.a.c.a.c is the short name of mqtt-client 1.16's Listener:
 * c() = onConnected, d() = onDisconnected, a(topic, body, ack) = onPublish, a(Throwable) = onFailure.
 * The connection adapter b translates the library's Listener calls into these.
 */
package org.a.c.a;

public interface c {

	/** onConnected() */
	void c();

	/** onDisconnected() */
	void d();

	/** onPublish(UTF8Buffer topic, Buffer body, Runnable ack) */
	void a(org.a.a.g topic, org.a.a.c body, Runnable ack);

	/** onFailure(Throwable) */
	void a(Throwable value);
}
