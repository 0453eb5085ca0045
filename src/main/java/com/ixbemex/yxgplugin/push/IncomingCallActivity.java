/*
 * Shows a full-screen incoming-call screen for one room over the lock screen, with answer and
 * reject buttons, a ringtone, and a timeout. It reads the pending call from
 * IncomingCallCoordinator to label the call type and to schedule expiry at "expiresAt". It closes
 * itself when that call is gone. A static weak reference to the live instance lets finishForRoom
 * close it from elsewhere, and onDestroy undoes the timer, the ringtone and that reference.
 */
package com.ixbemex.yxgplugin.push;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;

public final class IncomingCallActivity extends Activity {
    /**
     * Weak, so the static field does not keep a destroyed activity alive.
     */
    private static WeakReference<IncomingCallActivity> activeActivity = new WeakReference<>(null);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String roomId = "";
    private IncomingRingtonePlayer ringtonePlayer;
    private Runnable timeoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomId = getIntent().getStringExtra("yxg_push_room_id");
        if (roomId == null) {
            roomId = "";
        }
        // A screen without a room id has nothing to act on, so it closes before any setup.
        if (roomId.isEmpty()) {
            finish();
            return;
        }
        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions use the window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.yxg_push_activity_incoming_call);
        applySystemInsets();
        applyRoomType();
        findViewById(R.id.yxg_push_answer).setOnClickListener(v -> performAction("answer"));
        findViewById(R.id.yxg_push_reject).setOnClickListener(v -> performAction("reject"));
        // Registered only after setup succeeds, so a screen that finished early is never the
        // target of finishForRoom.
        activeActivity = new WeakReference<>(this);
        ringtonePlayer = new IncomingRingtonePlayer(this);
        try {
            ringtonePlayer.start();
        } catch (RuntimeException ignored) {
            // Full-screen layout remains usable when sound is unavailable.
        }
        scheduleTimeout();
    }

    @Override
    protected void onDestroy() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }
        // Cleared only if it still points here, so a newer instance registered since is left
        // alone.
        if (activeActivity.get() == this) {
            activeActivity.clear();
        }
        super.onDestroy();
    }

    static void finishForRoom(String targetRoomId) {
        IncomingCallActivity activity = activeActivity.get();
        // A null targetRoomId never matches; finish is posted to the UI thread, so this may be
        // called from any thread.
        if (activity != null && activity.roomId.equals(targetRoomId)) {
            activity.runOnUiThread(activity::finish);
        }
    }

    private void performAction(String action) {
        // Reject is sent through CallActionReceiver, the same path a background reject takes;
        // answer goes straight to the coordinator.
        if ("reject".equals(action)) {
            sendBroadcast(new Intent(this, CallActionReceiver.class)
                .setAction("reject")
                .putExtra("yxg_push_room_id", roomId));
            return;
        }
        IncomingCallCoordinator.get(this).performAction(roomId, action);
    }

    private void scheduleTimeout() {
        JSONObject pending = IncomingCallCoordinator.get(this).getPendingCall();
        // If the coordinator no longer holds this room as its pending call, the screen closes
        // instead of timing out.
        if (pending == null || !roomId.equals(pending.getString("roomId"))) {
            finish();
            return;
        }
        // "expiresAt" is compared with epoch milliseconds; for example, a value 30000 ms ahead
        // posts the timeout 30 s later. A missing value reads as 0, which gives a negative delay.
        long delay = pending.getLongValue("expiresAt") - System.currentTimeMillis();
        if (delay <= 0) {
            // Already expired: the call is cancelled at once and no timer is posted.
            IncomingCallCoordinator.get(this).cancelIncomingCall(roomId, "expired");
            return;
        }
        timeoutRunnable = () -> IncomingCallCoordinator.get(this).cancelIncomingCall(roomId, "expired");
        mainHandler.postDelayed(timeoutRunnable, delay);
    }

    private void applyRoomType() {
        JSONObject pending = IncomingCallCoordinator.get(this).getPendingCall();
        if (pending == null || !roomId.equals(pending.getString("roomId"))) {
            return;
        }
        // Any "roomType" other than "video" shows the audio label.
        boolean video = "video".equals(pending.getString("roomType"));
        ((TextView) findViewById(R.id.yxg_push_incoming_type)).setText(
            video ? R.string.yxg_push_incoming_video : R.string.yxg_push_incoming_audio
        );
    }

    private void applySystemInsets() {
        // Pads the root by the insets so the buttons stay clear of the bars; on API 30 and later
        // this includes the display cutout.
        findViewById(R.id.yxg_push_incoming_root).setOnApplyWindowInsetsListener((target, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            target.setPadding(left, top, right, bottom);
            return insets;
        });
    }
}
