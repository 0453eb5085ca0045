/*
 * Turns the JavaScript call-options object into a validated, immutable set of call parameters and
 * copies them onto an Intent for the call page. from() checks and normalizes each field and throws
 * IllegalArgumentException on bad input. writeTo() stores every field under one of the EXTRA_
 * keys, so the reader must use the same keys and types: uid as a long and the flags as booleans.
 */
package com.ixbemex.yxgplugin.rtc;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

/** Typed, immutable call parameters passed from {@link RtcModule} to the native page. */
final class RtcCallOptions {
    static final String EXTRA_APP_ID = "rtc_app_id";
    static final String EXTRA_TOKEN = "rtc_token";
    static final String EXTRA_CHANNEL = "rtc_channel";
    static final String EXTRA_ROOM_ID = "rtc_room_id";
    static final String EXTRA_UID = "rtc_uid";
    static final String EXTRA_VIDEO_ENABLED = "rtc_video_enabled";
    static final String EXTRA_INCOMING_CALL = "rtc_incoming_call";
    static final String EXTRA_ROTATE_UPLINK_LEFT_90 = "rtc_rotate_uplink_left_90";

    /**
     * Strings are trimmed. roomId and token are empty rather than null when absent, while appId
     * and channel are never blank.
     */
    final String appId;
    final String token;
    final String channel;
    final String roomId;
    final long uid;
    final boolean videoEnabled;
    final boolean incomingCall;
    /**
     * True only when video is enabled and the caller asked for rotation.
     */
    final boolean rotateUplinkLeft90;

    private RtcCallOptions(String appId, String token, String channel, String roomId,
            long uid, boolean videoEnabled, boolean incomingCall,
            boolean rotateUplinkLeft90) {
        this.appId = appId;
        this.token = token;
        this.channel = channel;
        this.roomId = roomId;
        this.uid = uid;
        this.videoEnabled = videoEnabled;
        this.incomingCall = incomingCall;
        this.rotateUplinkLeft90 = rotateUplinkLeft90;
    }

    /**
     * Validates the JavaScript payload and converts it to an immutable value.
     */
    static RtcCallOptions from(JSONObject options) {
        if (options == null) {
            throw new IllegalArgumentException("Call options are required");
        }

        String appId = required(options.getString("appId"), "App ID");
        String channel = required(options.getString("channel"), "Channel");
        String roomId = optional(options.getString("roomId"));
        String token = options.getString("token");
        long uid = parseUnsignedUid(options.get("uid"));
        String mode = options.getString("mode");
        Boolean incoming = options.getBoolean("incoming");
        // Any mode other than "audio", compared case-insensitively, gives a video call, and that
        // includes a missing mode.
        boolean videoEnabled = !"audio".equalsIgnoreCase(mode);
        // The rotateUplinkLeft90 key wins over debugRotateUplinkLeft90. If the first key is
        // present, even with a null value, the second key is not consulted.
        Boolean rotateDebug = options.containsKey("rotateUplinkLeft90")
                ? options.getBoolean("rotateUplinkLeft90")
                : options.containsKey("debugRotateUplinkLeft90")
                ? options.getBoolean("debugRotateUplinkLeft90") : null;
        boolean rotateUplinkLeft90 = videoEnabled
                && Boolean.TRUE.equals(rotateDebug);

        // Unlike appId and channel, a missing token becomes an empty string rather than an error,
        // and a null incoming flag counts as false.
        return new RtcCallOptions(appId, token == null ? "" : token.trim(), channel, roomId,
                uid, videoEnabled, Boolean.TRUE.equals(incoming), rotateUplinkLeft90);
    }

    void writeTo(Intent intent) {
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_TOKEN, token);
        intent.putExtra(EXTRA_CHANNEL, channel);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_UID, uid);
        intent.putExtra(EXTRA_VIDEO_ENABLED, videoEnabled);
        intent.putExtra(EXTRA_INCOMING_CALL, incomingCall);
        intent.putExtra(EXTRA_ROTATE_UPLINK_LEFT_90, rotateUplinkLeft90);
    }

    /**
     * Rejects null and whitespace-only values, naming the field in the message, and returns the
     * trimmed text.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }

    private static String optional(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Parses an unsigned 32-bit UID. Keeping it in a Java long prevents
     * truncation of values beyond Integer.MAX_VALUE.
     */
    private static long parseUnsignedUid(Object value) {
        if (value instanceof Boolean || value == null) {
            throw new IllegalArgumentException("RTC UID must be an unsigned 32-bit integer");
        }
        try {
            long parsed;
            // JSON numbers arrive as Number subclasses. Going through double rejects fractions
            // such as 12.5 as well as NaN and infinity, while 12.0 passes as 12.
            if (value instanceof Number) {
                double numeric = ((Number) value).doubleValue();
                if (!Double.isFinite(numeric) || numeric != Math.rint(numeric)) {
                    throw new NumberFormatException("not an integer");
                }
                parsed = (long) numeric;
            } else {
                // Strings must be plain decimal digits: "42" passes, while "-1", "+1" and "4e3"
                // fail. A digit string too long for a long, such as twenty digits, makes parseLong
                // throw, which ends in the same range message.
                String text = String.valueOf(value).trim();
                if (!text.matches("\\d+")) {
                    throw new NumberFormatException("invalid digits");
                }
                parsed = Long.parseLong(text);
            }
            // For example, 4294967296 is rejected here because it is one more than the largest
            // allowed UID.
            if (parsed < 0 || parsed > 0xFFFFFFFFL) {
                throw new NumberFormatException("out of range");
            }
            return parsed;
        } catch (NumberFormatException ignored) {
            throw new IllegalArgumentException("RTC UID must be between 0 and 4294967295");
        }
    }
}
