/*
 * Stand-in/replacement for the MQTT client: org.a.c.a.h is the short name of mqtt-client 1.16's Topic
 * (a topic filter and the QoS it is subscribed at).
 */
package org.a.c.a;

import org.fusesource.mqtt.client.Topic;

public class h extends Topic {

	public h(String name, g qos) {
		super(name, qos.qos);
	}
}
