// Replacement for the MQTT Android service library's Ack (info.mqtt.android.service): how
// arriving messages are acknowledged. Only AUTO_ACK is used: a message counts as handled once
// it has been handed to the callback.
package info.mqtt.android.service;

public enum Ack {
    AUTO_ACK
}
