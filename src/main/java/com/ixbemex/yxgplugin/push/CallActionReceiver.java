/*
 * Handles the "reject" broadcast for a room. The coordinator's performBackgroundReject decides
 * whether to go on. If it does, goAsync keeps the broadcast alive until NativeRejectManager
 * reports completion through result::finish.
 */
package com.ixbemex.yxgplugin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"reject".equals(intent.getAction())) {
            return;
        }
        String roomId = intent.getStringExtra("yxg_push_room_id");
        if (!IncomingCallCoordinator.get(context).performBackgroundReject(roomId)) {
            return;
        }
        PendingResult result = goAsync();
        NativeRejectManager.get(context).reject(roomId, result::finish);
    }
}
