/*
 * Builds the JSON envelopes returned to JS callbacks. A success carries success true and an
 * optional "data" payload; a failure carries success false, a "code" and an optional "message".
 */
package com.ixbemex.yxgplugin.push;

import com.alibaba.fastjson.JSONObject;

final class PushResult {
    private PushResult() {
    }

    static JSONObject success() {
        JSONObject data = new JSONObject();
        data.put("success", true);
        return data;
    }

    static JSONObject success(Object payload) {
        JSONObject data = success();
        data.put("data", payload);
        return data;
    }

    static JSONObject failure(String code) {
        return failure(code, null);
    }

    static JSONObject failure(String code, String message) {
        JSONObject data = new JSONObject();
        data.put("success", false);
        data.put("code", code);
        // Null or empty messages are left out, so the key exists only when there is text.
        if (message != null && !message.isEmpty()) {
            data.put("message", message);
        }
        return data;
    }
}
