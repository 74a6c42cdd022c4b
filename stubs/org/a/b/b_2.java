/*
 * Stand-in/replacement for the MQTT client's dispatcher: org.a.b.b_2 is the short name of hawtdispatch's
 * Dispatch: a(String) = createQueue(String). Hands on to org.fusesource.hawtdispatch 1.22 (served).
 */
package org.a.b;

import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.hawtdispatch.DispatchQueue;

public class b_2 {

	/** Dispatch.createQueue(String label) */
	public static DispatchQueue a(String label) {
		return Dispatch.createQueue(label);
	}
}
