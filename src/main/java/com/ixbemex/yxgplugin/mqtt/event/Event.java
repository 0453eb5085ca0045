package com.ixbemex.yxgplugin.mqtt.event;

/**
 * One event emitted through EventManager: its type ("connected", "disconnected", "subscribe" or
 * the topic of an arriving message) and its data.
 */
public class Event {

    private final String type;
    private final Object data;

    public Event(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
