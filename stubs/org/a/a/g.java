/*
 * Stand-in/replacement for the MQTT client's buffers: org.a.a.g is the short name of hawtbuf's UTF8Buffer
 * (final there, so wrapped here): b(String) = utf8(String), toString() = the text. Hands on to
 * org.fusesource.hawtbuf 1.11 (served with mqtt-client 1.16).
 */
package org.a.a;

import org.fusesource.hawtbuf.UTF8Buffer;

public final class g {

	private final UTF8Buffer buffer;

	public g(UTF8Buffer buffer) {
		this.buffer = buffer;
	}

	/** UTF8Buffer.utf8(String) */
	public static g b(String value) {
		return new g(UTF8Buffer.utf8(value));
	}

	/** The hawtbuf buffer this one wraps. */
	public UTF8Buffer buffer() {
		return buffer;
	}

	@Override
	public String toString() {
		return buffer.toString();
	}
}
