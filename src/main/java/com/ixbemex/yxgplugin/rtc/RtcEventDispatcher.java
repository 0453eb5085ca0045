/*
 * Keeps one process-wide JavaScript callback so that events can reach script after the original
 * call has returned. attach() replaces any earlier callback, emit() wraps each event as {event,
 * data}, and detach() stops delivery.
 */
package com.ixbemex.yxgplugin.rtc;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Holds the process-wide RTC event callback and emits through uni-app's keep-alive bridge. */
final class RtcEventDispatcher {
    private static UniJSCallback callback;

    private RtcEventDispatcher() {
    }

    static synchronized void attach(UniJSCallback nextCallback) {
        callback = nextCallback;
    }

    /**
     * The callback is read under the class lock but invoked outside it. With nothing attached, the
     * event is dropped.
     */
    static void emit(String event, JSONObject data) {
        UniJSCallback current;
        synchronized (RtcEventDispatcher.class) {
            current = callback;
        }
        if (current == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        payload.put("event", event);
        payload.put("data", data == null ? new JSONObject() : data);
        current.invokeAndKeepAlive(payload);
    }

    static synchronized void detach() {
        callback = null;
    }
}
