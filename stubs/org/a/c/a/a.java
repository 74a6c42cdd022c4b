/*
 * Stand-in/replacement for the MQTT client: org.a.c.a.a<T> is the short name of mqtt-client 1.16's
 * Callback<T>: a(T) = onSuccess, a(Throwable) = onFailure. The connection adapter b translates the library's
 * callbacks into these.
 */
package org.a.c.a;

public interface a<T> {

	/** onSuccess(T) */
	void a(T value);

	/** onFailure(Throwable) */
	void a(Throwable value);
}
