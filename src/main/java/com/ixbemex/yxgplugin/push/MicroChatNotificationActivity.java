/*
 * Handles taps on custom micro-chat notifications. It parses the launch intent into a
 * MicroChatPushPayload, passes a valid payload to MicroChatPushCoordinator.handleOpened, and
 * finishes at once either way.
 */
package com.ixbemex.yxgplugin.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** Trampoline for custom notification taps. {@code finish()} is called synchronously. */
public final class MicroChatNotificationActivity extends Activity {
    private static final String TAG = "YxgPush";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest tap when an existing instance is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        MicroChatPushPayload payload = MicroChatPushPayload.from(intent);
        if (payload == null) {
            Log.w(TAG, "[PUSH][MICRO_CHAT_OPEN_IGNORED] reason=invalid_local_intent");
            // Finishing on the invalid path too means the activity never stays open with no
            // content.
            finish();
            return;
        }
        Log.i(TAG, "[PUSH][MICRO_CHAT_OPENED] source=custom_notification");
        MicroChatPushCoordinator.get(this).handleOpened(payload);
        finish();
    }
}
