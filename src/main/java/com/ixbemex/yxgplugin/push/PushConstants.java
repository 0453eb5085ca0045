/*
 * String keys, numeric limits and error codes shared across the push package. PushModule uses the
 * error codes, the permission request code and the permissionChanged event name when it talks to
 * the JS layer. The remaining groups cover listener event names, notification action and source
 * tags, RTC call event names with their schema and version, intent extra keys, notification
 * channel ids and an alias type. All members are package-private and the class cannot be
 * instantiated.
 */
package com.ixbemex.yxgplugin.push;

final class PushConstants {
    static final String EVENT_INCOMING = "incomingCall";
    static final String EVENT_MICRO_CHAT_OPENED = "microChatNotificationOpened";
    static final String EVENT_MICRO_CHAT_RECEIVED = "microChatNotificationReceived";
    static final String EVENT_TERMINAL = "incomingTerminal";
    static final String EVENT_ACTION = "incomingAction";
    static final String EVENT_CANCELLED = "incomingCancelled";
    static final String EVENT_REJECTED = "incomingRejected";
    static final String EVENT_PERMISSION_CHANGED = "permissionChanged";
    static final String EVENT_REGISTRATION_CHANGED = "registrationChanged";
    static final String EVENT_VENDOR_REGISTRATION_CHANGED = "vendorRegistrationChanged";
    static final String ACTION_OPEN = "open";
    static final String ACTION_ANSWER = "answer";
    static final String ACTION_REJECT = "reject";
    static final String SOURCE_NOTIFICATION_ACTION = "notification_action";
    static final String SOURCE_NOTIFICATION_CONTENT = "notification_content";
    static final String RTC_SCHEMA = "rtc.call.event";
    static final int RTC_VERSION = 2;
    static final String RTC_EVENT_INVITED = "SW_RTC_CALL_INVITED";
    static final String RTC_EVENT_RINGING = "SW_RTC_CALL_RINGING";
    static final String RTC_EVENT_ACCEPTED = "SW_RTC_CALL_ACCEPTED";
    static final String RTC_EVENT_REJECTED = "SW_RTC_CALL_REJECTED";
    static final String RTC_EVENT_BUSY = "SW_RTC_CALL_BUSY";
    static final String RTC_EVENT_TIMEOUT = "SW_RTC_CALL_TIMEOUT";
    static final String RTC_EVENT_CANCELLED = "SW_RTC_CALL_CANCELLED";
    static final String RTC_EVENT_FAILED = "SW_RTC_CALL_FAILED";
    static final String RTC_EVENT_ENDED = "SW_RTC_CALL_ENDED";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     */
    static final long RTC_EVENT_HISTORY_MS = 24L * 60L * 60L * 1000L;
    static final String ACTION_TIMEOUT = "com.ixbemex.yxgplugin.push.TIMEOUT";
    static final String EXTRA_ACTION = "yxg_push_action";
    static final String EXTRA_ACTION_SOURCE = "yxg_push_action_source";
    static final String EXTRA_ROOM_ID = "yxg_push_room_id";
    static final String NOTIFICATION_CHANNEL_ID = "yxg_incoming_calls_v2";
    static final String MICRO_CHAT_NOTIFICATION_CHANNEL_ID = "yxg_micro_chat_messages";
    /**
     * PushModule passes this code to ActivityCompat.requestPermissions when it asks for
     * POST_NOTIFICATIONS.
     */
    static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 7412;
    /**
     * 65_000 ms is 65 seconds.
     */
    static final long INCOMING_CALL_TIMEOUT_MS = 65_000L;
    static final String ALIAS_TYPE_USER_ID = "user_id";
    /**
     * The ERROR_ values below go into the "code" field of PushResult.failure envelopes.
     */
    static final String ERROR_CONFIG_MISSING = "CONFIG_MISSING";
    static final String ERROR_NOT_REGISTERED = "NOT_REGISTERED";
    static final String ERROR_CONTEXT_UNAVAILABLE = "CONTEXT_UNAVAILABLE";
    static final String ERROR_INVALID_ALIAS = "INVALID_ALIAS";
    static final String ERROR_INVALID_PAYLOAD = "INVALID_PAYLOAD";
    static final String ERROR_OPERATION_FAILED = "OPERATION_FAILED";

    private PushConstants() {
    }
}
