/*
 * Turns a call action intent into a coordinator call and then closes at once. With a pending call,
 * the action applies to the given room or the pending room. With no pending call, only "open" has
 * an effect: it launches the host app.
 */
package com.ixbemex.yxgplugin.push;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

public final class IncomingCallActionActivity extends Activity {
    private static final String TAG = "YxgPush";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IncomingCallCoordinator coordinator = IncomingCallCoordinator.get(this);
        String action = normalizedAction();
        String roomId = getIntent().getStringExtra("yxg_push_room_id");
        String source = getIntent().getStringExtra("yxg_push_action_source");
        Log.i(TAG, "[PUSH][ACTION_ENTRY] action=" + action
            + " roomId=" + roomId + " source=" + (source == null ? "internal" : source));
        JSONObject pending = coordinator.getPendingCall();
        if (pending != null) {
            // A missing or empty room id falls back to the pending call's "roomId".
            coordinator.performAction(roomId == null || roomId.isEmpty() ? pending.getString("roomId") : roomId, action);
        } else if ("open".equals(action)) {
            coordinator.launchHostApp();
        }
        finish();
    }

    private String normalizedAction() {
        // The "yxg_push_action" extra wins over the intent action; anything other than "answer" or
        // "reject" becomes "open".
        String action = getIntent().getStringExtra("yxg_push_action");
        if (action == null || action.isEmpty()) {
            action = getIntent().getAction();
        }
        return "answer".equals(action) || "reject".equals(action) ? action : "open";
    }
}
