/*
 * A micro-chat push: event WECHAT_DEVICE_MESSAGE, sent to one user (targetUserId) about one
 * device conversation (targetDevice). It is read either from a U-Push message, whose extra map
 * and custom JSON object carry the fields, or from the local intent that MicroChatPushCoordinator
 * puts behind its own notification. from returns null for anything that is not a micro-chat push.
 * A message with a missing or blank target still parses, but is flagged routingInvalid so it never
 * matches a conversation.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Intent;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

final class MicroChatPushPayload {
    static final String EVENT = "WECHAT_DEVICE_MESSAGE";

    final String event;
    final String deliveryId;
    final String roomId;
    final String targetUserId;
    final boolean targetUserPresent;
    final String targetDevice;
    final boolean targetDevicePresent;
    final boolean routingInvalid;
    final String notificationTitle;
    final String notificationText;
    final long receivedAt;
    /** True when the message's extra map also carries an RTC call route (see IncomingCallPayload). */
    final boolean hasRtcRouteHint;

    private MicroChatPushPayload(
        String deliveryId,
        String roomId,
        String targetUserId,
        boolean targetUserPresent,
        String targetDevice,
        boolean targetDevicePresent,
        boolean routingInvalid,
        String notificationTitle,
        String notificationText,
        long receivedAt,
        boolean hasRtcRouteHint
    ) {
        this.event = EVENT;
        this.deliveryId = deliveryId;
        this.roomId = roomId;
        this.targetUserId = targetUserId;
        this.targetUserPresent = targetUserPresent;
        this.targetDevice = targetDevice;
        this.targetDevicePresent = targetDevicePresent;
        // Routing needs both targets present and non-blank.
        this.routingInvalid = routingInvalid
            || !targetUserPresent
            || !targetDevicePresent
            || targetUserId.isEmpty()
            || targetDevice.isEmpty();
        this.notificationTitle = notificationTitle;
        this.notificationText = notificationText;
        this.receivedAt = receivedAt;
        this.hasRtcRouteHint = hasRtcRouteHint;
    }

    /**
     * Fields are looked up in the extra map first, then in custom when it is a JSON object. A
     * field present with a non-string value counts as present but blank. The notification text
     * falls back to the message's own title and text.
     */
    static MicroChatPushPayload from(UMessage message) {
        if (message == null) {
            return null;
        }
        JSONObject custom = parseObject(message.custom);
        if (!EVENT.equals(field(message, custom, "event"))) {
            return null;
        }
        String title = field(message, custom, "notificationTitle");
        String text = field(message, custom, "notificationText");
        return new MicroChatPushPayload(
            field(message, custom, "deliveryId"),
            field(message, custom, "roomId"),
            field(message, custom, "targetUserId"),
            has(message, custom, "targetUserId"),
            field(message, custom, "targetDevice"),
            has(message, custom, "targetDevice"),
            false,
            title.isEmpty() ? safe(message.title) : title,
            text.isEmpty() ? safe(message.text) : text,
            System.currentTimeMillis(),
            IncomingCallPayload.hasRtcRouteHint(message)
        );
    }

    /** Reads the extras MicroChatPushCoordinator.showNotification writes. */
    static MicroChatPushPayload from(Intent intent) {
        if (intent == null || !EVENT.equals(safe(intent.getStringExtra("event")))) {
            return null;
        }
        return new MicroChatPushPayload(
            safe(intent.getStringExtra("deliveryId")),
            "",
            safe(intent.getStringExtra("targetUserId")),
            intent.getBooleanExtra("targetUserPresent", false),
            safe(intent.getStringExtra("targetDevice")),
            intent.getBooleanExtra("targetDevicePresent", false),
            intent.getBooleanExtra("routingInvalid", true),
            safe(intent.getStringExtra("notificationTitle")),
            safe(intent.getStringExtra("notificationText")),
            intent.getLongExtra("receivedAt", System.currentTimeMillis()),
            false
        );
    }

    private static boolean has(UMessage message, JSONObject custom, String key) {
        return (message.extra != null && message.extra.containsKey(key))
            || (custom != null && custom.has(key));
    }

    private static String field(UMessage message, JSONObject custom, String key) {
        if (message.extra != null && message.extra.containsKey(key)) {
            return safe(message.extra.get(key));
        }
        Object value = custom == null ? null : custom.opt(key);
        return value instanceof String ? safe((String) value) : "";
    }

    private static JSONObject parseObject(String raw) {
        String json = safe(raw);
        if (!json.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
