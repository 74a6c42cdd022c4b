/*
 * Stand-in/replacement for the MQTT client: org.a.c.a.g is the short name of mqtt-client 1.16's QoS.
 */
package org.a.c.a;

import org.fusesource.mqtt.client.QoS;

public enum g {
	AT_MOST_ONCE(QoS.AT_MOST_ONCE), AT_LEAST_ONCE(QoS.AT_LEAST_ONCE), EXACTLY_ONCE(QoS.EXACTLY_ONCE);

	final QoS qos;

	g(QoS qos) {
		this.qos = qos;
	}
}
