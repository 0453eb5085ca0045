/*
 * Turns an RTC call event (schema "rtc.call.event", version 2) into an immutable payload. The
 * event arrives either as the custom JSON string of a UMessage push or as the envelope inside a
 * fastjson canonical record. Both entry points pass through fromJson and then fromJsonObject,
 * which checks every field strictly and returns null on the first mismatch rather than throwing.
 * Callers then classify the result through isIncomingCall, isTerminal and isNonPresentingState,
 * with the parsed JSON kept in envelope.
 */
package com.ixbemex.yxgplugin.push;

import com.umeng.message.entity.UMessage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class IncomingCallPayload {
    static final String ROOM_TYPE_AUDIO = "audio";
    static final String ROOM_TYPE_VIDEO = "video";
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
        "SW_RTC_CALL_INVITED",
        "SW_RTC_CALL_RINGING",
        "SW_RTC_CALL_ACCEPTED",
        "SW_RTC_CALL_REJECTED",
        "SW_RTC_CALL_CANCELLED",
        "SW_RTC_CALL_ENDED",
        "SW_RTC_CALL_TIMEOUT",
        "SW_RTC_CALL_BUSY",
        "SW_RTC_CALL_FAILED"
    ));
    /**
     * The events from EVENTS that end a call; SW_RTC_CALL_INVITED, RINGING and ACCEPTED are the
     * ones left out.
     */
    private static final Set<String> TERMINAL_EVENTS = new HashSet<>(Arrays.asList(
        "SW_RTC_CALL_REJECTED",
        "SW_RTC_CALL_CANCELLED",
        "SW_RTC_CALL_ENDED",
        "SW_RTC_CALL_TIMEOUT",
        "SW_RTC_CALL_BUSY",
        "SW_RTC_CALL_FAILED"
    ));

    final String event;
    final String messageId;
    final long sequence;
    final long timestamp;
    final String roomId;
    final String roomType;
    final String ownerUserId;
    final String callerDeviceUuid;
    final String callerName;
    final String reason;
    final String source;
    final long receivedAt;
    /**
     * Zero unless the event is SW_RTC_CALL_INVITED; for an invitation it is the local ring
     * deadline in epoch milliseconds.
     */
    final long expiresAt;
    final JSONObject envelope;

    private IncomingCallPayload(
        String event,
        String messageId,
        long sequence,
        long timestamp,
        String roomId,
        String roomType,
        String ownerUserId,
        String callerDeviceUuid,
        String callerName,
        String reason,
        String source,
        long receivedAt,
        long expiresAt,
        JSONObject envelope
    ) {
        this.event = event;
        this.messageId = messageId;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.roomId = roomId;
        this.roomType = roomType;
        this.ownerUserId = ownerUserId;
        this.callerDeviceUuid = callerDeviceUuid;
        this.callerName = callerName;
        this.reason = reason;
        this.source = source;
        this.receivedAt = receivedAt;
        this.expiresAt = expiresAt;
        this.envelope = envelope;
    }

    boolean isIncomingCall() {
        return "SW_RTC_CALL_INVITED".equals(event);
    }

    boolean isTerminal() {
        return TERMINAL_EVENTS.contains(event);
    }

    /**
     * True only for SW_RTC_CALL_RINGING and SW_RTC_CALL_ACCEPTED, the accepted events that are
     * neither an invitation nor terminal.
     */
    boolean isNonPresentingState() {
        return !isIncomingCall() && !isTerminal();
    }

    /**
     * A message that MicroChatPushPayload recognises is left to that parser, so one push never
     * yields both payloads. Push invitations get no local expiry override.
     */
    static IncomingCallPayload from(UMessage message) {
        if (message == null || MicroChatPushPayload.from(message) != null) {
            return null;
        }
        return fromJson(message.custom, "push", 0);
    }

    /**
     * Reads only the extra map and does not parse custom. It is true when event starts with
     * SW_RTC_CALL_ and both roomId and messageId are non-blank, so from may still return null.
     */
    static boolean hasRtcRouteHint(UMessage message) {
        if (message == null || message.extra == null) {
            return false;
        }
        String event = safe(message.extra.get("event"));
        String roomId = safe(message.extra.get("roomId"));
        String messageId = safe(message.extra.get("messageId"));
        return event.startsWith("SW_RTC_CALL_") && !roomId.isEmpty() && !messageId.isEmpty();
    }

    static IncomingCallPayload fromCanonical(com.alibaba.fastjson.JSONObject canonical) {
        if (canonical == null) {
            return null;
        }
        com.alibaba.fastjson.JSONObject envelope = canonical.getJSONObject("envelope");
        if (envelope == null) {
            return null;
        }
        // Any other source value, including a missing one, is labelled "mqtt".
        String source = "reconcile".equals(canonical.getString("source")) ? "reconcile" : "mqtt";
        // fastjson's getLongValue yields 0 when localExpiresAt is absent, which keeps the
        // sender-based invitation deadline.
        return fromJson(
            envelope.toJSONString(),
            source,
            canonical.getLongValue("localExpiresAt")
        );
    }

    private static IncomingCallPayload fromJson(String rawJson, String source, long acceptedLocalExpiresAt) {
        String json = safe(rawJson);
        // Anything that is not a JSON object is rejected before parsing.
        if (json.isEmpty() || json.charAt(0) != '{') {
            return null;
        }
        try {
            return fromJsonObject(new JSONObject(json), source, acceptedLocalExpiresAt);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static IncomingCallPayload fromJsonObject(JSONObject json, String source, long acceptedLocalExpiresAt) {
        Object versionValue = json.opt("version");
        // The version must be numerically 2, so 2 or 2.0 pass while the string "2" fails.
        if (!"rtc.call.event".equals(protocolString(json, "schema"))
            || !isIntegerNumber(versionValue)
            || ((Number) versionValue).longValue() != PushConstants.RTC_VERSION) {
            return null;
        }
        String event = protocolString(json, "event");
        String messageId = protocolString(json, "messageId");
        Object sequenceValue = json.opt("sequence");
        Object timestampValue = json.opt("timestamp");
        // A missing or non-integral value becomes 0, which the checks below reject.
        long sequence = isIntegerNumber(sequenceValue) ? ((Number) sequenceValue).longValue() : 0;
        long timestamp = isIntegerNumber(timestampValue) ? ((Number) timestampValue).longValue() : 0;
        JSONObject target = json.optJSONObject("target");
        JSONObject data = json.optJSONObject("data");
        // Timestamps below 10^12 fail. bizRoomId, roomName and reason may be absent or null, but
        // when present they must be strings.
        if (!EVENTS.contains(event)
            || sequence <= 0
            || timestamp < 1000000000000L
            || target == null
            || data == null
            || !optionalProtocolString(data, "bizRoomId")
            || !optionalProtocolString(data, "roomName")
            || !optionalProtocolString(data, "reason")) {
            return null;
        }
        String targetUserId = protocolString(target, "identityId");
        String roomId = protocolString(data, "roomId");
        String scene = protocolString(data, "scene").toLowerCase(Locale.ROOT);
        String roomType = protocolString(data, "roomType").toLowerCase(Locale.ROOT);
        JSONObject initiator = data.optJSONObject("initiator");
        JSONObject actor = data.optJSONObject("actor");
        // The target must be a user whose identityId is a decimal string with no leading zero:
        // "42" passes, while "042" or a numeric 42 fails. The trimmed room id must be 1 to 128
        // characters.
        if (!"user".equals(protocolString(target, "identityType"))
            || !targetUserId.matches("[1-9]\\d*")
            || roomId.isEmpty()
            || roomId.length() > 128
            || !"direct".equals(scene)
            || !("voice".equals(roomType) || "video".equals(roomType))
            || !validIdentity(initiator)
            || !validIdentity(actor)) {
            return null;
        }
        // messageId must match the other fields exactly: roomId "abc", sequence 3 and identityId
        // "42" require "rtc:abc:3:user:42".
        String expectedMessageId = "rtc:" + roomId + ":" + sequence + ":user:" + targetUserId;
        if (!expectedMessageId.equals(messageId)) {
            return null;
        }
        long expiresAt = 0;
        if ("SW_RTC_CALL_INVITED".equals(event)) {
            // Worked example for a timestamp T: data.expiresAt T+90000 becomes min(T+90000,
            // T+65000) = T+65000. Without expiresAt the deadline is T+65000, and an expiresAt at
            // or before T rejects the invitation.
            long maxExpiresAt = timestamp + PushConstants.INCOMING_CALL_TIMEOUT_MS;
            if (data.has("expiresAt")) {
                Object expiresValue = data.opt("expiresAt");
                if (!isIntegerNumber(expiresValue) || ((Number) expiresValue).longValue() < 1000000000000L) {
                    return null;
                }
                expiresAt = ((Number) expiresValue).longValue();
            } else {
                expiresAt = maxExpiresAt;
            }
            if (expiresAt <= timestamp) {
                return null;
            }
            // RTC invitations ring for at most 65 seconds.
            expiresAt = Math.min(expiresAt, maxExpiresAt);
            // A positive accepted local expiry replaces the sender-based deadline, capped at
            // now+65000. For example, an accepted value of now+20000 stays now+20000.
            if (acceptedLocalExpiresAt > 0) {
                expiresAt = Math.min(acceptedLocalExpiresAt, System.currentTimeMillis() + PushConstants.INCOMING_CALL_TIMEOUT_MS);
            }
        }
        // The caller device is the initiator's id if the initiator is a device, otherwise the
        // actor's id if the actor is a device, otherwise empty.
        String callerDeviceUuid = "device".equals(protocolString(initiator, "identityType"))
            ? protocolString(initiator, "identityId")
            : ("device".equals(protocolString(actor, "identityType")) ? protocolString(actor, "identityId") : "");
        // Only invitations require a device initiator; other events may carry a user or server
        // initiator.
        if ("SW_RTC_CALL_INVITED".equals(event)
            && !"device".equals(protocolString(initiator, "identityType"))) {
            return null;
        }
        return new IncomingCallPayload(
            event,
            messageId,
            sequence,
            timestamp,
            roomId,
            ROOM_TYPE_VIDEO.equals(roomType) ? ROOM_TYPE_VIDEO : ROOM_TYPE_AUDIO,
            targetUserId,
            callerDeviceUuid,
            protocolString(initiator, "displayName"),
            protocolString(data, "reason"),
            safe(source).isEmpty() ? "push" : safe(source),
            System.currentTimeMillis(),
            expiresAt,
            json
        );
    }

    /**
     * A user identity needs a positive decimal id, a device accepts any non-blank id, and a server
     * needs the id "server". Any other type, or a non-string displayName, fails.
     */
    private static boolean validIdentity(JSONObject identity) {
        if (identity == null || !optionalProtocolString(identity, "displayName")) {
            return false;
        }
        String identityType = protocolString(identity, "identityType");
        String identityId = protocolString(identity, "identityId");
        if (identityId.isEmpty()) {
            return false;
        }
        if ("user".equals(identityType)) {
            return identityId.matches("[1-9]\\d*");
        }
        if ("device".equals(identityType)) {
            return true;
        }
        return "server".equals(identityType) && "server".equals(identityId);
    }

    private static boolean isIntegerNumber(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        double number = ((Number) value).doubleValue();
        // Accepts a finite whole value of any Number type, so 3.0 passes while 3.5 or NaN fails.
        return Double.isFinite(number) && number == Math.rint(number);
    }

    private static String protocolString(JSONObject json, String key) {
        if (json == null) {
            return "";
        }
        Object value = json.opt(key);
        // Non-string values, including numbers and JSON null, read as empty, so a required field
        // sent as a number fails validation.
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static boolean optionalProtocolString(JSONObject json, String key) {
        // Rejects only a present value that is neither JSON null nor a string.
        return json == null || !json.has(key) || json.isNull(key) || json.opt(key) instanceof String;
    }

    private static String safe(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
