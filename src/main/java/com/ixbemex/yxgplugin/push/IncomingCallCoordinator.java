/*
 * Turns incoming-call push signals into stored call state, a ringing notification, one expiry
 * timer and events for PushEventDispatcher listeners. It also turns notification taps and button
 * presses into claimed actions that relaunch the host app. ingestSignal is the hub, working in a
 * fixed order: it filters by account, handles terminal and non-presenting states, drops already
 * expired calls, checks for an RTC call in progress, then saves, notifies, schedules the timeout
 * and emits. PendingCallStore holds the call state and decides duplicates and claims, while the
 * notification's PendingIntents carry the room id and action back to the action activity or the
 * reject receiver. The timer runnable and the store are shared by every path, so each path that
 * ends a call cancels the notification, the timer and IncomingCallActivity together.
 */
package com.ixbemex.yxgplugin.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

/**
 * One lazily created instance per process, so every caller shares the single timeout runnable and
 * the store.
 */
final class IncomingCallCoordinator {
    private static final String TAG = "YxgPush";
    /**
     * The RTC state keys are only read here, in handleActiveRtcAdmission; the defaults are an
     * empty session or room and a pid of -1.
     */
    private static final String RTC_STATE_PREFS = "yxg_rtc_activity_state";
    private static final String RTC_STATE_PROCESS_ID = "active_process_id";
    private static final String RTC_STATE_ROOM_ID = "active_room_id";
    private static final String RTC_STATE_SESSION_ID = "active_session_id";
    /**
     * Once a channel is created its sound and importance are fixed, so changing them needs a
     * different channel id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "yxg_incoming_calls_v2";
    private static final String EXTRA_ROOM_ID = "yxg_push_room_id";
    private static final String EXTRA_ACTION = "yxg_push_action";
    private static final String EXTRA_ACTION_SOURCE = "yxg_push_action_source";
    private static final String ACTION_OPEN = "open";
    private static final String ACTION_ANSWER = "answer";
    private static final String ACTION_REJECT = "reject";
    private static final String ACTION_SOURCE_CONTENT = "notification_content";
    private static final String ACTION_SOURCE_NOTIFICATION = "notification_action";
    /**
     * Broadcast to this app's own package asking the RTC side to end the session for a room when a
     * terminal signal arrives.
     */
    private static final String RTC_ACTION_END_ROOM = "com.ixbemex.yxgplugin.rtc.END_ROOM";
    private static final String RTC_EXTRA_ROOM_ID = "roomId";
    private static final String RTC_EXTRA_REASON = "reason";
    private static IncomingCallCoordinator instance;

    private final Context appContext;
    private final PendingCallStore store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one expiry timer exists at a time; scheduling for one room replaces any timer pending
     * for another.
     */
    private Runnable timeoutRunnable;
    enum IngestResult {
        CREATED("created"),
        DUPLICATE("duplicate"),
        CANCELLED("cancelled"),
        UPDATED("updated"),
        EXPIRED("expired"),
        BUSY("busy");

        final String value;

        IngestResult(String value) {
            this.value = value;
        }
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two instances, each with its
     * own timer and store.
     */
    static synchronized IncomingCallCoordinator get(Context context) {
        if (instance == null) instance = new IncomingCallCoordinator(context);
        return instance;
    }

    private IncomingCallCoordinator(Context context) {
        // Keeps the application context, so the singleton never holds on to an activity that
        // passed itself in.
        appContext = context.getApplicationContext();
        store = new PendingCallStore(appContext);
    }

    /**
     * Both entry points feed the same pipeline and discard its result.
     */
    void handleCustomMessage(IncomingCallPayload payload) {
        ingestSignal(payload);
    }

    void recordNotificationMessage(IncomingCallPayload payload) {
        ingestSignal(payload);
    }

    IngestResult ingestSignal(IncomingCallPayload payload) {
        // A null payload or one for another account yields BUSY without touching any state.
        if (payload == null) return IngestResult.BUSY;
        if (!store.matchesCurrentAccount(payload)) {
            Log.w(TAG, "[PUSH][RTC_TARGET_REJECTED] roomId=" + payload.roomId);
            return IngestResult.BUSY;
        }
        // The RTC end broadcast is sent even for duplicate terminals, so a session still running
        // for the room is ended. Only a first-time terminal clears the UI and emits
        // incomingTerminal.
        if (payload.isTerminal()) {
            PendingCallStore.TerminalResult terminal = store.saveTerminal(payload);
            endActiveRtcForRoom(payload.roomId, payload.reason);
            if (terminal == PendingCallStore.TerminalResult.DUPLICATE) {
                Log.i(TAG, "[PUSH][TERMINAL_DUPLICATE] messageId=" + payload.messageId);
                return IngestResult.DUPLICATE;
            }
            cancelNotification(payload.roomId);
            cancelTimeout();
            IncomingCallActivity.finishForRoom(payload.roomId);
            JSONObject data = new JSONObject();
            data.put("roomId", payload.roomId);
            data.put("targetUserId", payload.ownerUserId);
            data.put("messageId", payload.messageId);
            data.put("sequence", payload.sequence);
            data.put("event", payload.event);
            data.put("callerDeviceUuid", payload.callerDeviceUuid);
            data.put("source", payload.source);
            data.put("reason", payload.reason);
            PushEventDispatcher.emit("incomingTerminal", data);
            return IngestResult.CANCELLED;
        }
        // Non-presenting states only update the store: APPLIED maps to UPDATED and anything else
        // to DUPLICATE. No notification, timer or event follows.
        if (payload.isNonPresentingState()) {
            return store.saveNonPresentingState(payload) == PendingCallStore.TerminalResult.APPLIED
                    ? IngestResult.UPDATED
                    : IngestResult.DUPLICATE;
        }
        // An expired call is still saved, but nothing is shown or emitted. An expiresAt exactly
        // equal to now also counts as expired.
        if (payload.expiresAt <= System.currentTimeMillis()) {
            store.saveIncoming(payload);
            Log.i(TAG, "[PUSH][INCOMING_EXPIRED_BEFORE_INGEST] roomId=" + payload.roomId);
            return IngestResult.EXPIRED;
        }
        // A non-null result means an RTC call is active and the payload has already been handled
        // as a duplicate or a busy reject.
        IngestResult activeCallResult = handleActiveRtcAdmission(payload);
        if (activeCallResult != null) {
            return activeCallResult;
        }
        // IGNORED maps to BUSY, and SUPPRESSED and MERGED both map to DUPLICATE. Only a fresh save
        // goes on to presentation.
        PendingCallStore.SaveResult saved = store.saveIncoming(payload);
        if (saved == PendingCallStore.SaveResult.IGNORED) {
            Log.w(TAG, "[PUSH][INCOMING_IGNORED_BUSY_OR_TERMINAL]");
            return IngestResult.BUSY;
        }
        if (saved == PendingCallStore.SaveResult.SUPPRESSED || saved == PendingCallStore.SaveResult.MERGED) {
            Log.i(TAG, "[PUSH][INCOMING_DUPLICATE_SUPPRESSED] result=" + saved);
            return IngestResult.DUPLICATE;
        }
        // The notification is skipped only when the app is in the foreground, unlocked and has a
        // listener; the incomingCall event then presents the call alone. The timer and the event
        // follow in both cases.
        if (!isAppForegroundAndUnlocked() || !PushEventDispatcher.hasListener()) {
            showIncomingNotification(payload.roomId);
        }
        scheduleTimeout(payload.roomId);
        emitIncoming(payload.roomId);
        return IngestResult.CREATED;
    }

    /**
     * Terminal and non-presenting payloads go through ingestSignal. Incoming ones skip the expiry
     * and notification steps but still yield to an active RTC call and to an IGNORED save before
     * the action is performed.
     */
    void handleNotificationOpen(IncomingCallPayload payload, String action) {
        if (payload.isTerminal() || payload.isNonPresentingState()) {
            ingestSignal(payload);
        } else {
            if (handleActiveRtcAdmission(payload) != null) return;
            if (store.saveIncoming(payload) == PendingCallStore.SaveResult.IGNORED) return;
            performAction(payload.roomId, action);
        }
    }

    /**
     * Returns null, letting ingestion continue, for non-incoming payloads or when the policy says
     * IDLE. rememberBusyMessage runs before the SAME_CALL check, so same-call repeats are recorded
     * too. For a different call, that room's ringing UI is removed. A native reject goes out and
     * BUSY is returned only when rememberBusyMessage returned true; otherwise the result is
     * DUPLICATE.
     */
    private IngestResult handleActiveRtcAdmission(IncomingCallPayload payload) {
        if (payload == null || !payload.isIncomingCall()) return null;
        SharedPreferences active = appContext.getSharedPreferences(RTC_STATE_PREFS, Context.MODE_PRIVATE);
        RtcActiveCallPolicy.Admission admission = RtcActiveCallPolicy.classify(
                active.getString(RTC_STATE_SESSION_ID, ""),
                active.getInt(RTC_STATE_PROCESS_ID, -1),
                android.os.Process.myPid(),
                active.getString(RTC_STATE_ROOM_ID, ""),
                payload.roomId
        );
        if (admission == RtcActiveCallPolicy.Admission.IDLE) return null;
        boolean readyToReject = store.rememberBusyMessage(payload);
        if (admission == RtcActiveCallPolicy.Admission.SAME_CALL) {
            Log.i(TAG, "[PUSH][RTC_ACTIVE_DUPLICATE] source=" + payload.source);
            return IngestResult.DUPLICATE;
        }
        cancelNotification(payload.roomId);
        IncomingCallActivity.finishForRoom(payload.roomId);
        if (readyToReject) {
            // The completion callback is empty, so the reject's outcome is not observed here.
            NativeRejectManager.get(appContext).reject(payload.roomId, () -> {});
        }
        Log.i(TAG, "[PUSH][RTC_ACTIVE_BUSY] source=" + payload.source + " rejectQueued=" + readyToReject);
        return readyToReject ? IngestResult.BUSY : IngestResult.DUPLICATE;
    }

    /**
     * Re-shows the notification and restarts the timer for the stored call unless the store says
     * it is no longer presentable. No incomingCall event is emitted on this path.
     */
    void resumePendingCall() {
        JSONObject pending = store.getPendingCall();
        if (pending == null) return;
        String roomId = pending.getString("roomId");
        if (!store.isPresentable(roomId)) {
            Log.i(TAG, "[PUSH][NOTIFICATION_RESUME_SUPPRESSED] state=" + pending.getString("state"));
            return;
        }
        showIncomingNotification(roomId);
        scheduleTimeout(roomId);
    }

    boolean performAction(String roomId, String action) {
        // Unsupported actions and a failed claim, such as a second tap for the same room, return
        // false with no side effects.
        if (!isSupportedAction(action) || !store.claimAction(roomId, action)) {
            Log.w(TAG, "[PUSH][ACTION_IGNORED] action=" + action + " roomId=" + roomId);
            return false;
        }
        Log.i(TAG, "[PUSH][ACTION_PERSISTED] action=" + action + " roomId=" + roomId);
        cancelNotification(roomId);
        cancelTimeout();
        IncomingCallActivity.finishForRoom(roomId);

        boolean hasListener = PushEventDispatcher.hasListener();
        Intent launchIntent = resolveHostLaunchIntent();
        // The launcher-task check only feeds the log line; the host is launched either way, and
        // its intent carries no room or action extras.
        boolean launcherTask = hasHostLauncherTask(launchIntent);
        Log.i(TAG, "[PUSH][HOST_TASK_STATE] listener=" + hasListener + " launcherTask=" + launcherTask);

        Log.i(TAG, "[PUSH][ACTION_DISPATCH_MODE] mode=resume action=" + action + " roomId=" + roomId + " reason=native_action_entry");
        launchHostApp(launchIntent);
        return true;
    }

    /**
     * Rejects from the notification without opening the app. It claims "reject", clears the UI and
     * the store entry, then emits incomingRejected, and returns false if the claim fails.
     */
    boolean performBackgroundReject(String roomId) {
        if (!store.claimAction(roomId, "reject")) {
            Log.w(TAG, "[PUSH][BACKGROUND_REJECT_IGNORED] roomId=" + roomId);
            return false;
        }
        cancelNotification(roomId);
        cancelTimeout();
        IncomingCallActivity.finishForRoom(roomId);
        store.cancel(roomId);
        JSONObject event = new JSONObject();
        event.put("roomId", roomId);
        PushEventDispatcher.emit("incomingRejected", event);
        Log.i(TAG, "[PUSH][BACKGROUND_REJECT_CLAIMED] roomId=" + roomId);
        return true;
    }

    /**
     * The notification is cancelled even when the store removed nothing, but the shared timer and
     * the activity are touched only after a real removal, so a call the store no longer holds does
     * not stop the current timer.
     */
    void clearIncomingCall(String roomId) {
        boolean removed = store.cancel(roomId);
        cancelNotification(roomId);
        if (removed) {
            cancelTimeout();
            IncomingCallActivity.finishForRoom(roomId);
        }
    }

    /**
     * Works like clearIncomingCall but always emits incomingCancelled with the reason, even when
     * nothing was removed. The expiry timer calls this with "expired".
     */
    void cancelIncomingCall(String roomId, String reason) {
        boolean removed = store.cancel(roomId);
        cancelNotification(roomId);
        if (removed) {
            cancelTimeout();
            IncomingCallActivity.finishForRoom(roomId);
        }
        JSONObject event = new JSONObject();
        event.put("roomId", roomId);
        event.put("reason", reason);
        PushEventDispatcher.emit("incomingCancelled", event);
    }

    JSONObject getPendingCall() {
        return store.getPendingCall();
    }

    void syncAccount(String currentAccount) {
        store.syncAccount(currentAccount);
    }

    void clearAccount() {
        // Tears down the UI before store.clearAccount, while getRoomId still returns the room; an
        // empty id skips that step.
        String roomId = store.getRoomId();
        if (!roomId.isEmpty()) {
            cancelNotification(roomId);
            cancelTimeout();
            IncomingCallActivity.finishForRoom(roomId);
        }
        store.clearAccount();
    }

    JSONObject consumePendingAction() {
        return store.consumePendingAction();
    }

    boolean ackPendingAction(String actionId, String result) {
        return store.ackPendingAction(actionId, result);
    }

    /**
     * Emits only if the pending call is still for this room, so a save that did not become the
     * pending call emits nothing.
     */
    private void emitIncoming(String roomId) {
        JSONObject pending = store.getPendingCall();
        if (pending != null && roomId.equals(pending.getString("roomId"))) {
            PushEventDispatcher.emit("incomingCall", pending);
        }
    }

    /**
     * Checks presentability and expiry itself because resumePendingCall also calls it; an expired
     * call is cancelled with reason "expired" instead of being shown.
     */
    private void showIncomingNotification(String roomId) {
        if (!store.isPresentable(roomId)) {
            Log.i(TAG, "[PUSH][NOTIFICATION_SHOW_SUPPRESSED]");
            return;
        }
        // For example, an expiresAt 30000 ms ahead gives a timeoutMs of 30000, which
        // setTimeoutAfter uses so the system removes the notification at expiry.
        long timeoutMs = store.getExpiresAt(roomId) - System.currentTimeMillis();
        if (timeoutMs <= 0L) {
            cancelIncomingCall(roomId, "expired");
            return;
        }
        ensureNotificationChannel();
        // The per-room data URI keeps each room's Intent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite another room's PendingIntent.
        Intent full = new Intent(appContext, IncomingCallActivity.class)
                .setData(incomingActionUri(roomId, "fullscreen"))
                .putExtra(EXTRA_ROOM_ID, roomId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes are notificationId for full screen, +1 for content, +2 for reject and +3
        // for answer, keeping one room's four PendingIntents apart.
        PendingIntent fullScreen = PendingIntent.getActivity(
                appContext,
                notificationId(roomId),
                full,
                pendingIntentFlags()
        );
        boolean video = "video".equals(store.getRoomType(roomId));
        String caller = store.getCallerName(roomId);
        // On Android 8 and later the channel's sound applies; this builder sound matters only on
        // older versions.
        Uri ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/" + R.raw.voice_ringtone);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.yxg_push_ic_call_accept)
                .setContentTitle(caller.isEmpty() ? appContext.getString(R.string.yxg_push_incoming_title) : caller)
                .setContentText(appContext.getString(video ? R.string.yxg_push_incoming_video : R.string.yxg_push_incoming_audio))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(ringtoneUri)
                .setVibrate(new long[]{0L, 500L, 500L, 500L})
                .setLights(Color.WHITE, 1000, 1000)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(timeoutMs)
                .setContentIntent(contentPendingIntent(roomId))
                .setFullScreenIntent(fullScreen, true)
                .addAction(
                        R.drawable.yxg_push_ic_call_reject,
                        appContext.getString(R.string.yxg_push_reject),
                        actionPendingIntent(roomId, ACTION_REJECT, 2)
                )
                .addAction(
                        R.drawable.yxg_push_ic_call_accept,
                        appContext.getString(R.string.yxg_push_answer),
                        actionPendingIntent(roomId, ACTION_ANSWER, 3)
                );
        try {
            // On Android 13 and later without POST_NOTIFICATIONS this returns silently, and the
            // caller's timer and event still run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            NotificationManagerCompat.from(appContext).notify(notificationId(roomId), builder.build());
        } catch (SecurityException ignored) {
            Log.w(TAG, "Notification permission is unavailable");
        }
    }

    /**
     * A content tap opens IncomingCallActionActivity with action "open" and source
     * notification_content.
     */
    private PendingIntent contentPendingIntent(String roomId) {
        Intent intent = new Intent(appContext, IncomingCallActionActivity.class)
                .setAction(ACTION_OPEN)
                .setData(incomingActionUri(roomId, ACTION_OPEN))
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_ACTION, ACTION_OPEN)
                .putExtra(EXTRA_ACTION_SOURCE, ACTION_SOURCE_CONTENT);
        return PendingIntent.getActivity(
                appContext,
                notificationId(roomId) + 1,
                intent,
                pendingIntentFlags()
        );
    }

    /**
     * Reject is sent as a broadcast to CallActionReceiver, while other actions open
     * IncomingCallActionActivity. Both carry source notification_action.
     */
    private PendingIntent actionPendingIntent(String roomId, String action, int requestOffset) {
        boolean reject = ACTION_REJECT.equals(action);
        Intent intent = new Intent(
                appContext,
                reject ? CallActionReceiver.class : IncomingCallActionActivity.class
        )
                .setAction(action)
                .setData(incomingActionUri(roomId, action))
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_ACTION_SOURCE, ACTION_SOURCE_NOTIFICATION);
        return reject
                ? PendingIntent.getBroadcast(
                appContext,
                notificationId(roomId) + requestOffset,
                intent,
                pendingIntentFlags()
        )
                : PendingIntent.getActivity(
                appContext,
                notificationId(roomId) + requestOffset,
                intent,
                pendingIntentFlags()
        );
    }

    /**
     * Channels don't exist before Android 8. An existing channel is left alone, because the system
     * ignores later changes to its sound and importance.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                appContext.getString(R.string.yxg_push_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(appContext.getString(R.string.yxg_push_channel_description));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.WHITE);
        channel.setSound(
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/" + R.raw.voice_ringtone),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        manager.createNotificationChannel(channel);
    }

    /**
     * Replaces any earlier timer and cancels at once if expiry has passed. Otherwise it posts
     * cancelIncomingCall on the main looper; for example, 12000 ms left gives a 12000 ms delay.
     */
    private void scheduleTimeout(String roomId) {
        cancelTimeout();
        long remaining = store.getExpiresAt(roomId) - System.currentTimeMillis();
        if (remaining <= 0L) {
            cancelIncomingCall(roomId, "expired");
            return;
        }
        timeoutRunnable = () -> cancelIncomingCall(roomId, "expired");
        mainHandler.postDelayed(timeoutRunnable, remaining);
    }

    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    private void cancelNotification(String roomId) {
        // Uses the same id derivation as notify, so any room's notification can be removed from
        // the room id alone.
        NotificationManagerCompat.from(appContext).cancel(notificationId(roomId));
    }

    private void endActiveRtcForRoom(String roomId, String reason) {
        // A missing reason defaults to "remote_terminal", and setPackage restricts delivery to
        // this app.
        Intent intent = new Intent(RTC_ACTION_END_ROOM)
                .setPackage(appContext.getPackageName())
                .putExtra(RTC_EXTRA_ROOM_ID, roomId)
                .putExtra(RTC_EXTRA_REASON, reason == null ? "remote_terminal" : reason);
        appContext.sendBroadcast(intent);
    }

    /**
     * A locked keyguard counts as not foreground. Otherwise any process with this uid at
     * IMPORTANCE_FOREGROUND or a lower, more important value counts.
     */
    private boolean isAppForegroundAndUnlocked() {
        KeyguardManager keyguard = appContext.getSystemService(KeyguardManager.class);
        if (keyguard != null && keyguard.isKeyguardLocked()) return false;
        ActivityManager activityManager = appContext.getSystemService(ActivityManager.class);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.uid == android.os.Process.myUid()
                    && process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private Intent resolveHostLaunchIntent() {
        return appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
    }

    /**
     * Matches the launch component against each app task's base intent or base activity, or
     * against a fixed host entry class. A failed task query is logged and treated as no task.
     */
    private boolean hasHostLauncherTask(Intent launchIntent) {
        if (launchIntent == null) return false;
        ComponentName component = launchIntent.getComponent();
        if (component == null) component = launchIntent.resolveActivity(appContext.getPackageManager());
        ActivityManager activityManager = appContext.getSystemService(ActivityManager.class);
        if (component == null || activityManager == null) return false;
        try {
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info == null || info.baseActivity == null) continue;
                ComponentName baseComponent = info.baseIntent == null ? null : info.baseIntent.getComponent();
                if (component.equals(baseComponent)
                        || component.equals(info.baseActivity)
                        || isDCloudHostActivity(info.baseActivity)) {
                    return true;
                }
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "[PUSH][HOST_TASK_QUERY_FAILED]", error);
        }
        return false;
    }

    private boolean isDCloudHostActivity(ComponentName component) {
        return component != null
                && appContext.getPackageName().equals(component.getPackageName())
                && "io.dcloud.PandoraEntryActivity".equals(component.getClassName());
    }

    void launchHostApp() {
        launchHostApp(resolveHostLaunchIntent());
    }

    private void launchHostApp(Intent launch) {
        if (launch == null) {
            Log.e(TAG, "Unable to resolve host launch activity");
            return;
        }
        // The intent is copied before flags are added. NEW_TASK is needed when starting from an
        // application context, and CLEAR_TOP with SINGLE_TOP brings an existing host activity
        // forward.
        launch = new Intent(launch);
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        appContext.startActivity(launch);
    }

    private static boolean isSupportedAction(String action) {
        return ACTION_OPEN.equals(action) || ACTION_ANSWER.equals(action)
                || ACTION_REJECT.equals(action);
    }

    /**
     * Sets bit 30 and keeps the low 28 bits of the hash, so ids are always positive. For example,
     * "a" hashes to 97, giving 0x40000061, which is 1073741921.
     */
    private static int notificationId(String roomId) {
        return 0x40000000 | (roomId.hashCode() & 0x0FFFFFFF);
    }

    private Uri incomingActionUri(String roomId, String segment) {
        return new Uri.Builder()
                .scheme("veltanex")
                .authority("incoming-call")
                .appendPath(appContext.getPackageName())
                .appendPath(roomId)
                .appendPath(segment)
                .build();
    }

    /**
     * FLAG_IMMUTABLE is required on Android 12 and later targets, and FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching existing PendingIntent.
     */
    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
