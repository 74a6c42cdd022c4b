/*
 * Stand-in/replacement for the MQTT client's buffers: org.a.a.c is the short name of hawtbuf's Buffer (a
 * message body): d() = toByteArray(). Hands on to org.fusesource.hawtbuf 1.11 (served with mqtt-client 1.16).
 */
package org.a.a;

import org.fusesource.hawtbuf.Buffer;

public class c extends Buffer {

	public c(Buffer other) {
		super(other);
	}

	/** toByteArray() */
	public byte[] d() {
		return toByteArray();
	}
}
