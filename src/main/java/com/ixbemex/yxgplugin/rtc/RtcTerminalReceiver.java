/*
 * Ends the active call for a room when a broadcast with the END_ROOM action arrives, passing the
 * roomId and reason extras to RtcDebugActivity.
 */
package com.ixbemex.yxgplugin.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends the active call for a room when an end-room broadcast arrives.
 */
public final class RtcTerminalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null
                || !"com.ixbemex.yxgplugin.rtc.END_ROOM".equals(intent.getAction())) {
            return;
        }
        String roomId = intent.getStringExtra("roomId");
        String reason = intent.getStringExtra("reason");
        // A missing or blank reason becomes remote_terminal, while roomId is passed on as given,
        // possibly null.
        String normalizedReason = reason == null || reason.trim().isEmpty()
                ? "remote_terminal" : reason.trim();
        RtcDebugActivity.endActiveCallForRoom(roomId, normalizedReason);
    }
}
