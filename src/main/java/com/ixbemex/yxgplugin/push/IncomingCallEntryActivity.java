/*
 * Receives push notification taps, lets the Umeng click helper parse the message and routes the
 * result. Micro-chat payloads go to MicroChatPushCoordinator, call payloads go to
 * handleNotificationOpen with "open", and anything else, or no parse within two seconds, gets a
 * plain host launch. A handled flag, reset for each intent, lets only one of the parsed path and
 * the timeout fallback run, and the activity finishes after either.
 */
package com.ixbemex.yxgplugin.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.UmengNotifyClick;
import com.umeng.message.entity.UMessage;

public final class IncomingCallEntryActivity extends Activity {
    private static final String TAG = "YxgPush";
    private static final long CLICK_PARSE_TIMEOUT_MS = 2000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean handled;

    private final UmengNotifyClick notificationClick = new UmengNotifyClick() {
        @Override
        public void onMessage(UMessage message) {
            // Moves the helper's callback onto the UI thread, so the handled flag and the timer
            // are used only there.
            runOnUiThread(() -> handleVendorMessage(message));
        }
    };

    private final Runnable clickParseTimeout = () -> {
        if (handled) return;
        Log.w(TAG, "[PUSH][VENDOR_CLICK_FALLBACK] reason=parse_timeout");
        handled = true;
        IncomingCallCoordinator.get(this).launchHostApp();
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchVendorClick(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        dispatchVendorClick(intent, true);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending fallback so that a destroyed activity never launches the host.
        mainHandler.removeCallbacks(clickParseTimeout);
        super.onDestroy();
    }

    private void dispatchVendorClick(Intent intent, boolean newIntent) {
        // Clears any earlier intent's fallback first. onCreate and onNewIntent go to different
        // helper entry points.
        mainHandler.removeCallbacks(clickParseTimeout);
        handled = false;
        Log.i(TAG, "[PUSH][VENDOR_CLICK_ENTRY] newIntent=" + newIntent
                + " data=" + (intent == null ? "null" : intent.getDataString()));
        if (newIntent) {
            notificationClick.onNewIntent(intent);
        } else {
            notificationClick.onCreate(this, intent);
        }
        // The helper may already have delivered synchronously through runOnUiThread; in that case
        // no fallback is posted.
        if (!handled) {
            mainHandler.postDelayed(clickParseTimeout, CLICK_PARSE_TIMEOUT_MS);
        }
    }

    private void handleVendorMessage(UMessage message) {
        if (handled || isFinishing()) return;
        handled = true;
        mainHandler.removeCallbacks(clickParseTimeout);

        IncomingCallCoordinator coordinator = IncomingCallCoordinator.get(this);
        MicroChatPushPayload microChat = MicroChatPushPayload.from(message);
        if (microChat != null) {
            Log.i(TAG, "[PUSH][MICRO_CHAT_OPENED] source=vendor_click");
            MicroChatPushCoordinator.get(this).handleOpened(microChat);
            finish();
            return;
        }

        IncomingCallPayload payload = IncomingCallPayload.from(message);
        if (payload != null) {
            Log.i(TAG, "[PUSH][VENDOR_CLICK_PARSED] event=" + payload.event
                    + " roomId=" + payload.roomId);
            coordinator.handleNotificationOpen(payload, "open");
        } else {
            Log.w(TAG, "[PUSH][VENDOR_CLICK_FALLBACK] reason=route_only_or_invalid_payload");
            coordinator.launchHostApp();
        }
        finish();
    }
}
