/*
 * Keeps micro-chat push state in one private SharedPreferences file, so that system-delivered
 * messages and taps reach the host app even if no listener was attached when they arrived.
 * Receipts go into an invalidation queue and taps into an open queue, each deduplicated by
 * delivery key and held until acknowledged. Shown notifications are tracked so they can be
 * cancelled when a conversation is consumed or the account changes. A 64-entry "seen" list
 * remembers which keys were already received, opened or consumed. Every operation reads the stored
 * JSON arrays, purges expired entries, changes them and writes them back while holding the
 * singleton's lock.
 */
package com.ixbemex.yxgplugin.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

final class MicroChatPushCoordinator {
    private static final String TAG = "YxgPush";
    private static final String PREFS_NAME = "yxg_micro_chat_push";

    /**
     * Preference keys for the stored JSON arrays and the visible-conversation record; account
     * switches and clearState remove all of them together.
     */
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PENDING_OPEN_QUEUE = "pending_open_queue";
    private static final String KEY_PENDING_INVALIDATION_QUEUE = "pending_invalidation_queue";
    private static final String KEY_SEEN_DELIVERY = "seen_delivery";
    private static final String KEY_DELIVERED_NOTIFICATION_QUEUE = "delivered_notification_queue";
    private static final String KEY_VISIBLE_USER = "visible_user";
    private static final String KEY_VISIBLE_DEVICE = "visible_device";
    private static final String KEY_VISIBLE_PROCESS_ID = "visible_process_id";
    /**
     * Written elsewhere by the call screen; read only to check whether a call in this process
     * should delay opening the host app.
     */
    private static final String RTC_PREFS_NAME = "yxg_rtc_activity_state";
    private static final String RTC_KEY_SESSION_ID = "active_session_id";
    private static final String RTC_KEY_PROCESS_ID = "active_process_id";

    /**
     * One shared instance, so every caller's synchronized read-modify-write of the preference
     * arrays is serialized on the same lock.
     */
    private static MicroChatPushCoordinator instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private MicroChatPushCoordinator(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the application context rather than the caller's, so holding the singleton does not
     * pin an Activity.
     */
    static synchronized MicroChatPushCoordinator get(Context context) {
        if (instance == null) {
            instance = new MicroChatPushCoordinator(context);
        }
        return instance;
    }

    /**
     * Returns false when this delivery key was already received or consumed, or is already queued;
     * the caller then does nothing further. TTL is 24 hours and the queue keeps the newest 16
     * items.
     */
    synchronized boolean handleReceived(MicroChatPushPayload payload) {
        // Only invalidationId is set, so enqueueUnique keeps this random id rather than generating
        // another.
        JSONObject invalidation = eventData(payload, "", UUID.randomUUID().toString());
        if (!enqueueUnique(
            KEY_PENDING_INVALIDATION_QUEUE,
                invalidation,
            "invalidationId",
            16,
            86400000L,
            "received"
        )) {
            return false;
        }
        PushEventDispatcher.emit("microChatNotificationReceived", invalidation);
        return true;
    }

    /**
     * Not synchronized itself, but each step it calls takes the lock. The notification is shown
     * only for a new delivery whose conversation is not on screen in this process.
     */
    void handleCustomMessage(MicroChatPushPayload payload) {
        if (!handleReceived(payload)) {
            return;
        }
        if (!isConversationVisible(payload)) {
            int notificationId = notificationId(payload);
            if (showNotification(payload, notificationId)) {
                // Recorded only if notify succeeded, so a delivery blocked by missing permission
                // is never tracked or cancelled later.
                recordDeliveredNotification(payload, "", notificationId, false);
            }
        }
    }

    /**
     * Runs when a notification is tapped. Open items expire after 30 minutes, but the "opened"
     * marker lasts 24 hours, so a repeated tap on the same delivery within a day is rejected
     * unless 64 newer seen entries have pushed it out.
     */
    synchronized void handleOpened(MicroChatPushPayload payload) {
        JSONObject open = eventData(payload, UUID.randomUUID().toString(), "");
        String deliveryKey = deliveryKey(open);
        // A tap on a conversation that is already open or already consumed still clears its
        // delivery tracking, so a later consumeConversation will not count it.
        if (isConversationVisible(payload)
                || wasSeen("consumed", deliveryKey, System.currentTimeMillis())) {
            removeDeliveredTracking(payload);
            Log.i(TAG, "[PUSH][MICRO_CHAT_OPEN_IGNORED] reason=conversation_consumed");
            return;
        }
        if (!enqueueUnique(
            KEY_PENDING_OPEN_QUEUE,
                open,
            "openId",
            16,
            1800000L,
            "opened"
        )) {
            return;
        }
        // Only the tracking record is dropped; the system notification is left to its auto-cancel.
        removeDeliveredTracking(payload);
        // During an active call in this process the open stays queued without an event or launch;
        // the host picks it up later through getPendingOpen.
        if (isRtcActivityActive()) {
            Log.i(TAG, "[PUSH][MICRO_CHAT_OPEN_DEFERRED_FOR_RTC]");
            return;
        }
        PushEventDispatcher.emit("microChatNotificationOpened", open);
        IncomingCallCoordinator.get(appContext).launchHostApp();
    }

    /**
     * Returns the oldest live item without removing it, or an empty object. Repeated calls return
     * the same item until ackPendingOpen removes it.
     */
    synchronized JSONObject getPendingOpen() {
        return queueHead(KEY_PENDING_OPEN_QUEUE, 1800000L);
    }

    /**
     * Removes the head only when MicroChatQueuePolicy.canAckHead accepts the given id against the
     * head's openId; otherwise it returns false and the queue is kept.
     */
    synchronized boolean ackPendingOpen(String openId) {
        return ackQueueHead(
            KEY_PENDING_OPEN_QUEUE,
            "openId",
            openId,
            1800000L
        );
    }

    synchronized JSONObject getPendingInvalidation() {
        return queueHead(KEY_PENDING_INVALIDATION_QUEUE, 86400000L);
    }

    synchronized boolean ackPendingInvalidation(String invalidationId) {
        return ackQueueHead(
            KEY_PENDING_INVALIDATION_QUEUE,
            "invalidationId",
            invalidationId,
            86400000L
        );
    }

    /**
     * A blank account is ignored. The first non-blank account is stored without clearing anything;
     * state is wiped only when a different, non-blank account was stored before.
     */
    synchronized void syncAccount(String rawAccount) {
        String account = safe(rawAccount);
        if (account.isEmpty()) {
            return;
        }
        String previous = safe(preferences.getString(KEY_ACCOUNT, ""));
        SharedPreferences.Editor editor = preferences.edit().putString(KEY_ACCOUNT, account);
        if (!previous.isEmpty() && !previous.equals(account)) {
            // Must run before commit: it reads the delivered queue from preferences, and that
            // entry disappears once the editor's removals are written.
            cancelAllTrackedNotifications();
            editor.remove(KEY_PENDING_OPEN_QUEUE)
                .remove(KEY_PENDING_INVALIDATION_QUEUE)
                .remove(KEY_SEEN_DELIVERY)
                .remove(KEY_DELIVERED_NOTIFICATION_QUEUE)
                .remove(KEY_VISIBLE_USER)
                .remove(KEY_VISIBLE_DEVICE)
                .remove(KEY_VISIBLE_PROCESS_ID);
        }
        // Writes the new account and any removals in one synchronous commit.
        editor.commit();
    }

    /**
     * Cancels tracked notifications first, for the same reason as in syncAccount, then removes
     * every key, including the account.
     */
    synchronized void clearState() {
        cancelAllTrackedNotifications();
        preferences.edit()
            .remove(KEY_ACCOUNT)
            .remove(KEY_PENDING_OPEN_QUEUE)
            .remove(KEY_PENDING_INVALIDATION_QUEUE)
            .remove(KEY_SEEN_DELIVERY)
            .remove(KEY_DELIVERED_NOTIFICATION_QUEUE)
            .remove(KEY_VISIBLE_USER)
            .remove(KEY_VISIBLE_DEVICE)
            .remove(KEY_VISIBLE_PROCESS_ID)
            .commit();
    }

    /**
     * Hiding clears the record whatever ids are passed. Showing needs both ids non-blank, or the
     * call is ignored and any earlier record stays.
     */
    synchronized void setConversationVisible(String rawUserId, String rawDevice, boolean visible) {
        if (!visible) {
            preferences.edit()
                .remove(KEY_VISIBLE_USER)
                .remove(KEY_VISIBLE_DEVICE)
                .remove(KEY_VISIBLE_PROCESS_ID)
                .commit();
            return;
        }
        String userId = safe(rawUserId);
        String device = safe(rawDevice);
        if (userId.isEmpty() || device.isEmpty()) {
            return;
        }
        // The process id is stored so a record left by an earlier process, which survives in
        // preferences, never counts as visible.
        preferences.edit()
            .putString(KEY_VISIBLE_USER, userId)
            .putString(KEY_VISIBLE_DEVICE, device)
            .putInt(KEY_VISIBLE_PROCESS_ID, android.os.Process.myPid())
            .commit();
    }

    synchronized boolean isConversationVisible(MicroChatPushPayload payload) {
        // A missing record reads as -1, which never equals a real pid.
        if (preferences.getInt(KEY_VISIBLE_PROCESS_ID, -1) != android.os.Process.myPid()) {
            return false;
        }
        return matchesConversation(
            payload,
            safe(preferences.getString(KEY_VISIBLE_USER, "")),
            safe(preferences.getString(KEY_VISIBLE_DEVICE, ""))
        );
    }

    /**
     * Returns counts of notifications cancelled and queued items removed for one conversation.
     * Every removed key is marked consumed, so later receipts or taps for those deliveries are
     * rejected.
     */
    synchronized JSONObject consumeConversation(String rawUserId, String rawDevice) {
        String userId = safe(rawUserId);
        String device = safe(rawDevice);
        JSONObject result = new JSONObject();
        // Blank ids match nothing, so both counts are reported as zero without touching storage.
        if (userId.isEmpty() || device.isEmpty()) {
            result.put("notificationsRemoved", 0);
            result.put("queueItemsConsumed", 0);
            return result;
        }
        long now = System.currentTimeMillis();
        JSONArray deliveries = loadQueue(KEY_DELIVERED_NOTIFICATION_QUEUE);
        purgeExpired(deliveries, 86400000L, now);
        int notificationsRemoved = 0;
        // Walks backwards so that removing an entry does not shift entries not yet visited.
        for (int index = deliveries.size() - 1; index >= 0; index -= 1) {
            JSONObject delivery = deliveries.getJSONObject(index);
            // Matches against the account stored with each delivery when it was recorded, not the
            // current account.
            if (matchesConversation(delivery, userId, device)) {
                cancelTrackedNotification(delivery);
                rememberConsumed(deliveryKey(delivery), now);
                deliveries.remove(index);
                notificationsRemoved += 1;
            }
        }
        persistQueue(KEY_DELIVERED_NOTIFICATION_QUEUE, deliveries);
        // Both pending queues are cleared for the conversation, each with its own TTL applied
        // first.
        int queueItemsConsumed = consumeQueueForConversation(
            KEY_PENDING_INVALIDATION_QUEUE,
            86400000L,
            userId,
            device,
            now
        )
            + consumeQueueForConversation(
                KEY_PENDING_OPEN_QUEUE,
                1800000L,
                userId,
                device,
                now
            );
        result.put("notificationsRemoved", notificationsRemoved);
        result.put("queueItemsConsumed", queueItemsConsumed);
        return result;
    }

    /**
     * Tracks one shown notification so it can be cancelled later. Any earlier record with the same
     * delivery key is replaced, and only the newest 32 are kept.
     */
    synchronized void recordDeliveredNotification(
        MicroChatPushPayload payload,
        String notificationTag,
        int notificationId,
        boolean usesTag
    ) {
        long now = System.currentTimeMillis();
        JSONArray deliveries = loadQueue(KEY_DELIVERED_NOTIFICATION_QUEUE);
        purgeExpired(deliveries, 86400000L, now);
        // The record carries no open or invalidation id; createdAt drives its 24-hour expiry.
        JSONObject delivery = eventData(payload, "", "");
        delivery.put("accountSnapshot", safe(preferences.getString(KEY_ACCOUNT, "")));
        delivery.put("notificationTag", safe(notificationTag));
        delivery.put("notificationId", notificationId);
        delivery.put("notificationUsesTag", usesTag);
        String key = deliveryKey(delivery);
        for (int index = deliveries.size() - 1; index >= 0; index -= 1) {
            if (key.equals(deliveryKey(deliveries.getJSONObject(index)))) {
                deliveries.remove(index);
            }
        }
        deliveries.add(delivery);
        // Oldest entries are dropped first; their notifications can then no longer be cancelled
        // through this class.
        while (deliveries.size() > 32) {
            deliveries.remove(0);
        }
        persistQueue(KEY_DELIVERED_NOTIFICATION_QUEUE, deliveries);
    }

    /**
     * Adds an event unless its key was consumed, already seen with this kind, or is already
     * queued. On success it stamps the current account, ensures an id, trims to maxSize and
     * records the key as seen.
     */
    private boolean enqueueUnique(
        String queueKey,
        JSONObject event,
        String idField,
        int maxSize,
        long ttl,
        String duplicateKind
    ) {
        long now = System.currentTimeMillis();
        JSONArray queue = loadQueue(queueKey);
        purgeExpired(queue, ttl, now);
        String key = deliveryKey(event);
        if (
            wasSeen("consumed", key, now)
                || wasSeen(duplicateKind, key, now)
        ) {
            // Even when rejected, the purged queue is written back so expired items do not linger.
            persistQueue(queueKey, queue);
            return false;
        }
        // An identical key still in the queue counts as a duplicate, even if its seen marker has
        // been pushed out of the list.
        for (int index = 0; index < queue.size(); index += 1) {
            if (key.equals(deliveryKey(queue.getJSONObject(index)))) {
                return false;
            }
        }
        event.put("accountSnapshot", safe(preferences.getString(KEY_ACCOUNT, "")));
        // Fills the id only when the caller left it blank.
        if (safe(event.getString(idField)).isEmpty()) {
            event.put(idField, UUID.randomUUID().toString());
        }
        queue.add(event);
        while (queue.size() > maxSize) {
            queue.remove(0);
        }
        persistQueue(queueKey, queue);
        // Marked only after the queue is written, so a rejected event leaves no marker.
        rememberSeen(duplicateKind, key, now);
        return true;
    }

    /**
     * Peeks without removing, and stores the purged queue so expired heads are gone before the
     * caller sees them.
     */
    private JSONObject queueHead(String key, long ttl) {
        JSONArray queue = loadQueue(key);
        purgeExpired(queue, ttl, System.currentTimeMillis());
        persistQueue(key, queue);
        return queue.isEmpty() ? new JSONObject() : queue.getJSONObject(0);
    }

    /**
     * Only the head can be acknowledged; an id matching a later item is refused.
     */
    private boolean ackQueueHead(String queueKey, String idField, String rawId, long ttl) {
        JSONArray queue = loadQueue(queueKey);
        purgeExpired(queue, ttl, System.currentTimeMillis());
        if (
            queue.isEmpty()
                || !MicroChatQueuePolicy.canAckHead(
                    rawId,
                    queue.getJSONObject(0).getString(idField)
                )
        ) {
            persistQueue(queueKey, queue);
            return false;
        }
        queue.remove(0);
        persistQueue(queueKey, queue);
        return true;
    }

    /**
     * Looks for a matching kind and key among entries from the last 24 hours, saving the purged
     * list whatever the result.
     */
    private boolean wasSeen(String kind, String key, long now) {
        JSONArray seen = loadArray(KEY_SEEN_DELIVERY);
        purgeSeen(seen, now);
        for (int index = 0; index < seen.size(); index += 1) {
            JSONObject candidate = seen.getJSONObject(index);
            if (kind.equals(candidate.getString("kind")) && key.equals(candidate.getString("key"))) {
                persistArray(KEY_SEEN_DELIVERY, seen);
                return true;
            }
        }
        persistArray(KEY_SEEN_DELIVERY, seen);
        return false;
    }

    /**
     * Appends without checking for duplicates; only rememberConsumed checks first.
     */
    private void rememberSeen(String kind, String key, long now) {
        JSONArray seen = loadArray(KEY_SEEN_DELIVERY);
        purgeSeen(seen, now);
        JSONObject item = new JSONObject();
        item.put("kind", kind);
        item.put("key", key);
        item.put("createdAt", now);
        seen.add(item);
        // Keeps the newest 64 markers, so with heavy traffic a key can fall out before its 24
        // hours are up.
        while (seen.size() > 64) {
            seen.remove(0);
        }
        persistArray(KEY_SEEN_DELIVERY, seen);
    }

    /**
     * Checks first so repeated consumption of one key does not use up space in the 64-entry list.
     */
    private void rememberConsumed(String key, long now) {
        if (safe(key).isEmpty() || wasSeen("consumed", key, now)) {
            return;
        }
        rememberSeen("consumed", key, now);
    }

    /**
     * Removes every live item in one queue that targets the conversation, marks each key consumed
     * and returns how many were removed.
     */
    private int consumeQueueForConversation(
        String queueKey,
        long ttl,
        String userId,
        String device,
        long now
    ) {
        JSONArray queue = loadQueue(queueKey);
        purgeExpired(queue, ttl, now);
        int removed = 0;
        for (int index = queue.size() - 1; index >= 0; index -= 1) {
            JSONObject item = queue.getJSONObject(index);
            if (matchesConversation(item, userId, device)) {
                rememberConsumed(deliveryKey(item), now);
                queue.remove(index);
                removed += 1;
            }
        }
        persistQueue(queueKey, queue);
        return removed;
    }

    /**
     * Items flagged routingInvalid never match. The account compared is the snapshot stored in the
     * item.
     */
    private boolean matchesConversation(JSONObject item, String userId, String device) {
        if (item == null || item.getBooleanValue("routingInvalid")) {
            return false;
        }
        return MicroChatQueuePolicy.matchesConversation(
            item.getString("accountSnapshot"),
            item.getString("targetUserId"),
            item.getString("targetDevice"),
            userId,
            device
        );
    }

    /**
     * Unlike the JSON overload, this compares the currently stored account, because a live payload
     * has no snapshot.
     */
    private boolean matchesConversation(
        MicroChatPushPayload payload,
        String userId,
        String device
    ) {
        return payload != null
            && !payload.routingInvalid
            && MicroChatQueuePolicy.matchesConversation(
                safe(preferences.getString(KEY_ACCOUNT, "")),
                payload.targetUserId,
                payload.targetDevice,
                userId,
                device
            );
    }

    /**
     * Drops every tracked record sharing this payload's delivery key, without cancelling any
     * notification.
     */
    private void removeDeliveredTracking(MicroChatPushPayload payload) {
        JSONArray deliveries = loadQueue(KEY_DELIVERED_NOTIFICATION_QUEUE);
        purgeExpired(deliveries, 86400000L, System.currentTimeMillis());
        String key = deliveryKey(eventData(payload, "", ""));
        for (int index = deliveries.size() - 1; index >= 0; index -= 1) {
            if (key.equals(deliveryKey(deliveries.getJSONObject(index)))) {
                deliveries.remove(index);
            }
        }
        persistQueue(KEY_DELIVERED_NOTIFICATION_QUEUE, deliveries);
    }

    /**
     * Cancels each tracked entry without purging first, so expired entries are cancelled as well.
     */
    private void cancelAllTrackedNotifications() {
        JSONArray deliveries = loadQueue(KEY_DELIVERED_NOTIFICATION_QUEUE);
        for (int index = 0; index < deliveries.size(); index += 1) {
            cancelTrackedNotification(deliveries.getJSONObject(index));
        }
    }

    /**
     * Uses the same tag and id pair that was recorded; a notification posted with a tag cannot be
     * cancelled by id alone.
     */
    private void cancelTrackedNotification(JSONObject delivery) {
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager == null || delivery == null) {
            return;
        }
        int notificationId = delivery.getIntValue("notificationId");
        if (delivery.getBooleanValue("notificationUsesTag")) {
            manager.cancel(delivery.getString("notificationTag"), notificationId);
        } else {
            manager.cancel(notificationId);
        }
    }

    /**
     * Entries with no createdAt read as 0, and expiry is left to MicroChatQueuePolicy.isExpired.
     */
    private static void purgeExpired(JSONArray queue, long ttl, long now) {
        for (int index = queue.size() - 1; index >= 0; index -= 1) {
            long createdAt = queue.getJSONObject(index).getLongValue("createdAt");
            if (MicroChatQueuePolicy.isExpired(createdAt, now, ttl)) {
                queue.remove(index);
            }
        }
    }

    /**
     * Seen markers always use a 24-hour lifetime, whatever the TTL of the queue they belong to.
     */
    private static void purgeSeen(JSONArray seen, long now) {
        for (int index = seen.size() - 1; index >= 0; index -= 1) {
            long createdAt = seen.getJSONObject(index).getLongValue("createdAt");
            if (
                MicroChatQueuePolicy.isExpired(
                    createdAt,
                    now,
                    86400000L
                )
            ) {
                seen.remove(index);
            }
        }
    }

    /**
     * Drops non-object elements so the later getJSONObject calls on this array do not fail on
     * corrupt data.
     */
    private JSONArray loadQueue(String key) {
        JSONArray queue = loadArray(key);
        for (int index = queue.size() - 1; index >= 0; index -= 1) {
            if (!(queue.get(index) instanceof JSONObject)) {
                queue.remove(index);
            }
        }
        return queue;
    }

    /**
     * Missing or blank storage gives an empty array.
     */
    private JSONArray loadArray(String key) {
        String raw = preferences.getString(key, "");
        if (safe(raw).isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONArray value = JSON.parseArray(raw);
            return value == null ? new JSONArray() : value;
        } catch (RuntimeException error) {
            preferences.edit().remove(key).commit();
            return new JSONArray();
        }
    }

    private void persistQueue(String key, JSONArray queue) {
        persistArray(key, queue);
    }

    /**
     * An empty array is stored as a missing key, so it reads back the same as never written.
     * commit is synchronous, so the next load sees the change.
     */
    private void persistArray(String key, JSONArray value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null || value.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toJSONString());
        }
        editor.commit();
    }

    /**
     * Both conditions must hold: a session id exists and it was written by this same process, so a
     * value left by a previous process is ignored.
     */
    private boolean isRtcActivityActive() {
        SharedPreferences rtc = appContext.getSharedPreferences(RTC_PREFS_NAME, Context.MODE_PRIVATE);
        return !safe(rtc.getString(RTC_KEY_SESSION_ID, "")).isEmpty()
            && rtc.getInt(RTC_KEY_PROCESS_ID, -1) == android.os.Process.myPid();
    }

    /**
     * Returns true only when the system accepted the post.
     */
    private boolean showNotification(
        MicroChatPushPayload payload,
        int notificationId
    ) {
        ensureNotificationChannel();
        Intent contentIntent = new Intent(appContext, MicroChatNotificationActivity.class)
            .putExtra("event", "WECHAT_DEVICE_MESSAGE")
            .putExtra("targetUserId", payload.targetUserId)
            .putExtra("targetUserPresent", payload.targetUserPresent)
            .putExtra("targetDevice", payload.targetDevice)
            .putExtra("targetDevicePresent", payload.targetDevicePresent)
            .putExtra("routingInvalid", payload.routingInvalid)
            .putExtra("deliveryId", payload.deliveryId)
            .putExtra("receivedAt", payload.receivedAt)
            .putExtra("notificationTitle", payload.notificationTitle)
            .putExtra("notificationText", payload.notificationText)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the notification id as the request code gives each delivery its own PendingIntent;
        // with FLAG_UPDATE_CURRENT, a repeat id replaces the extras instead of reusing stale ones.
        PendingIntent contentAction = PendingIntent.getActivity(
            appContext,
            notificationId,
            contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Blank payload text falls back to the app's string resources.
        String title = payload.notificationTitle.isEmpty()
            ? appContext.getString(R.string.yxg_push_micro_chat_title)
            : payload.notificationTitle;
        String text = payload.notificationText.isEmpty()
            ? appContext.getString(R.string.yxg_push_micro_chat_text)
            : payload.notificationText;
        // This channel id must match the one ensureNotificationChannel creates, or the post is not
        // shown on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
            appContext,
            "yxg_micro_chat_messages"
        )
            .setSmallIcon(R.drawable.yxg_push_ic_micro_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentAction);
        try {
            NotificationManagerCompat.from(appContext).notify(notificationId, builder.build());
            return true;
        } catch (SecurityException error) {
            Log.w(TAG, "[PUSH][MICRO_CHAT_NOTIFICATION_DENIED]", error);
            return false;
        }
    }

    /**
     * Creates the channel once on API 26 and later; an existing channel is left as it is, so the
     * name and importance set here apply only at first creation.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        if (manager == null
            || manager.getNotificationChannel("yxg_micro_chat_messages") != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            "yxg_micro_chat_messages",
            appContext.getString(R.string.yxg_push_micro_chat_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(
            appContext.getString(R.string.yxg_push_micro_chat_channel_description)
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    // Derived from the delivery (or target and receive time) and salted so ids stay apart from other notifications.
    private static int notificationId(MicroChatPushPayload payload) {
        String source = payload.deliveryId.isEmpty()
            ? payload.targetDevice + ":" + payload.receivedAt
            : payload.deliveryId;
        // For example a source of "abc" hashes to 0x00017862, which gives the id 0x4d427862.
        return 0x4d430000 ^ source.hashCode();
    }

    /**
     * Builds the snapshot stored in queues and trackers. createdAt is set now and drives expiry;
     * receivedAt comes from the payload and drives the fallback key.
     */
    private static JSONObject eventData(
        MicroChatPushPayload payload,
        String openId,
        String invalidationId
    ) {
        JSONObject event = new JSONObject();
        event.put("event", "WECHAT_DEVICE_MESSAGE");
        event.put("targetUserId", payload.targetUserId);
        event.put("targetUserPresent", payload.targetUserPresent);
        event.put("targetDevice", payload.targetDevice);
        event.put("targetDevicePresent", payload.targetDevicePresent);
        event.put("routingInvalid", payload.routingInvalid);
        event.put("deliveryId", payload.deliveryId);
        event.put("receivedAt", payload.receivedAt);
        event.put("createdAt", System.currentTimeMillis());
        // Blank ids are left out, so the event has no field for that id at all.
        if (!safe(openId).isEmpty()) {
            event.put("openId", openId);
        }
        if (!safe(invalidationId).isEmpty()) {
            event.put("invalidationId", invalidationId);
        }
        return event;
    }

    // Without a delivery id, events for the same target within a 5-second window share a key.
    private static String deliveryKey(JSONObject event) {
        String deliveryId = safe(event.getString("deliveryId"));
        if (!deliveryId.isEmpty()) {
            return deliveryId;
        }
        // Windows are aligned to multiples of 5000 ms: receivedAt 12345 and 14999 both give ":2",
        // while 15000 gives ":3".
        return safe(event.getString("targetUserId"))
            + ":"
            + safe(event.getString("targetDevice"))
            + ":"
            + event.getLongValue("receivedAt") / 5000L;
    }

    /**
     * Treats null as empty and trims, so whitespace-only values count as blank.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
