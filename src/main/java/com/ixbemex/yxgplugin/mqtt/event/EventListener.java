package com.ixbemex.yxgplugin.mqtt.event;

/**
 * Receives every event emitted through EventManager while it is registered there.
 */
public interface EventListener {
    /**
     * on event
     * @param event 事件数据
     */
    void onEvent(Event event);
}
