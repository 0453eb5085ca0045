package com.ixbemex.yxgplugin.mqtt;

/**
 * A topic to subscribe to, with the QoS to subscribe at.
 */
public class Subscriber {

    private final String topic;
    private final int qos;

    public Subscriber(String topic, int qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }
}
