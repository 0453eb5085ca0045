/*
 * Adapts U-Push callbacks into app push handling. Custom and notification messages are parsed
 * first as micro-chat payloads and only then as incoming-call payloads. Micro-chat messages go to
 * MicroChatPushCoordinator, valid call payloads to IncomingCallCoordinator, and unrecognised
 * messages are dropped or left to the SDK's default notification. The click handler handles
 * micro-chat notifications itself and passes all other clicks to the SDK default.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.util.Log;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

/**
 * 友盟 Push SDK 接收器对接层。
 *
 * <p>将 SDK 回调的自定义消息、通知消息与点击事件解析为微聊或呼入载荷，分别交给
 * {@link MicroChatPushCoordinator} 与 {@link IncomingCallCoordinator} 处理。
 */
final class UmengPushReceiver {

    private static final String TAG = "YxgPush";

    /**
     * The micro-chat parse runs first, so a message that parses as both kinds is handled only as
     * micro chat.
     */
    UmengMessageHandler createMessageHandler() {
        return new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context context, UMessage message) {
                logRawMessage("custom", message);
                final MicroChatPushPayload microChat = MicroChatPushPayload.from(message);
                if (microChat != null) {
                    Log.i(TAG, "[PUSH][MICRO_CHAT_RECEIVED] source=custom");
                    MicroChatPushCoordinator.get(context).handleCustomMessage(microChat);
                    return;
                }
                final IncomingCallPayload payload = IncomingCallPayload.from(message);
                // A custom message that matches neither payload is logged and dropped, and nothing
                // is shown to the user.
                if (payload == null) {
                    Log.w(TAG, "Ignored invalid custom push payload");
                    return;
                }
                logParsedMessage(payload);
                IncomingCallCoordinator.get(context).handleCustomMessage(payload);
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage message) {
                logRawMessage("notification", message);
                final MicroChatPushPayload microChat = MicroChatPushPayload.from(message);
                if (microChat != null) {
                    Log.i(TAG, "[PUSH][MICRO_CHAT_RECEIVED] source=notification");
                    final MicroChatPushCoordinator coordinator = MicroChatPushCoordinator.get(context);
                    // The SDK's default notification is shown and recorded only when the
                    // coordinator accepts the message and its conversation is not on screen. If
                    // the conversation is visible, nothing is shown. Any other rejected message is
                    // logged as a duplicate and also not shown.
                    if (coordinator.handleReceived(microChat) && !coordinator.isConversationVisible(microChat)) {
                        super.dealWithNotificationMessage(context, message);
                        coordinator.recordDeliveredNotification(microChat, message.getNotifyTag(), message.getNotifyId(), true);
                    } else if (coordinator.isConversationVisible(microChat)) {
                        Log.i(TAG, "[PUSH][MICRO_CHAT_NOTIFICATION_SUPPRESSED] reason=conversation_visible");
                    } else {
                        Log.i(TAG, "[PUSH][MICRO_CHAT_DUPLICATE_SUPPRESSED]");
                    }
                    return;
                }
                final IncomingCallPayload payload = IncomingCallPayload.from(message);
                if (payload == null) {
                    // A message with an RTC route hint but an event other than SW_RTC_CALL_INVITED
                    // is dropped silently. With no hint, no event, or the invite event, it falls
                    // through and the SDK's default notification is shown.
                    if (IncomingCallPayload.hasRtcRouteHint(message)) {
                        Log.i(TAG, "[PUSH][RTC_ROUTE_ONLY] source=notification");
                        final String event = message.extra.get("event");
                        if (event != null && !"SW_RTC_CALL_INVITED".equals(event)) {
                            return;
                        }
                    }
                    Log.w(TAG, "Ignored invalid notification push payload");
                    super.dealWithNotificationMessage(context, message);
                    return;
                }
                logParsedMessage(payload);
                // A valid call payload is only recorded. super is not called on this path, so the
                // SDK's default notification is not shown here.
                IncomingCallCoordinator.get(context).recordNotificationMessage(payload);
            }
        };
    }

    UmengNotificationClickHandler createClickHandler() {
        return new UmengNotificationClickHandler() {
            @Override
            public void handleMessage(Context context, UMessage message) {
                // Clicks on anything that is not a micro-chat payload keep the SDK's default click
                // handling.
                final MicroChatPushPayload payload = MicroChatPushPayload.from(message);
                if (payload == null) {
                    super.handleMessage(context, message);
                    return;
                }
                Log.i(TAG, "[PUSH][MICRO_CHAT_OPENED] source=umeng_click");
                // For micro chat, the notification is dismissed and the badge updated through the
                // inherited SDK helpers before the coordinator opens the conversation.
                dismissNotification(context, message);
                changeBadgeNum(context, message);
                MicroChatPushCoordinator.get(context).handleOpened(payload);
            }
        };
    }

    private static void logRawMessage(String source, UMessage message) {
        // Null messages are logged with a marker instead of being read.
        if (message == null) {
            Log.i(TAG, "[PUSH][RAW] source=" + source + " message=null");
            return;
        }
        Log.i(
                TAG,
                "[PUSH][RAW] source=" + source
                        + " raw=" + message.getRaw()
                        + " custom=" + message.custom
                        + " extra=" + message.extra
        );
    }

    private static void logParsedMessage(IncomingCallPayload payload) {
        Log.i(TAG, "[PUSH][PARSED] event=" + payload.event + " roomId=" + payload.roomId);
    }
}
