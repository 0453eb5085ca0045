/*
 * Holds one process-wide JS callback and forwards native events to it. Each event is wrapped as
 * {event, data}. When no callback is attached, events are dropped silently.
 */
package com.ixbemex.yxgplugin.push;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

final class PushEventDispatcher {
    private static UniJSCallback callback;

    private PushEventDispatcher() {
    }

    static synchronized void attach(UniJSCallback eventCallback) {
        callback = eventCallback;
    }

    static synchronized boolean hasListener() {
        return callback != null;
    }

    static void emit(String event, JSONObject data) {
        UniJSCallback current;
        // The callback is read under the class lock and invoked outside it, so a slow JS bridge
        // call never blocks attach or hasListener.
        synchronized (PushEventDispatcher.class) {
            current = callback;
        }
        if (current == null) return;
        JSONObject payload = new JSONObject();
        payload.put("event", event);
        payload.put("data", data == null ? new JSONObject() : data);
        current.invokeAndKeepAlive(payload);
    }
}
