/*
 * Keeps at most one pending incoming call per account in SharedPreferences. Alongside it the store
 * keeps markers that each expire 24 hours after they are written: per-message dedup markers,
 * per-room highest-sequence markers and per-room terminal markers. Every public method runs under
 * one static lock, and all except the constructor and the account methods first purge an expired
 * call and expired markers, so reads never see stale state. syncAccount must store a user id
 * before any save is accepted. saveIncoming creates or merges a ringing call; claimAction moves it
 * to action_claimed with a fresh action id; consumePendingAction exposes that action as JSON until
 * ackPendingAction clears it. saveTerminal, cancel and expiry remove the call and block its room.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;

final class PendingCallStore {
    /**
     * CREATED means a new ringing call was stored. MERGED means the same room's call was refreshed
     * and is still presentable. SUPPRESSED covers a repeated message id, or an update to a call
     * whose action is already claimed. IGNORED covers a wrong account, an old sequence, a terminal
     * or expired room, or a slot held by another room.
     */
    enum SaveResult {CREATED, MERGED, SUPPRESSED, IGNORED}
    /**
     * DUPLICATE is also returned when the call belongs to another account, not only for repeats.
     */
    enum TerminalResult {APPLIED, DUPLICATE}

    private static final String PREFS_NAME = "yxg_push_pending_call";
    private static final String STATE_RINGING = "ringing";
    private static final String STATE_ACTION_CLAIMED = "action_claimed";
    /**
     * When the stored version differs, the constructor wipes the whole file, including the account
     * and all markers.
     */
    private static final int STORAGE_SCHEMA_V2 = 2;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. Every seen, sequence and terminal marker lives this
     * long from when it is written.
     */
    private static final long MESSAGE_RETENTION_MS = 24L * 60L * 60L * 1000L;
    /**
     * Static, so all instances serialize their read-check-write sequences on the shared
     * preferences file; each write uses commit so it lands before the lock is released.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    PendingCallStore(final Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (LOCK) {
            // A missing key reads as 0, so a brand-new file is also cleared and stamped.
            // SharedPreferences applies clear() before the puts in the same editor, so the schema
            // value survives.
            if (preferences.getInt(KEY_STORAGE_SCHEMA, 0) != STORAGE_SCHEMA_V2) {
                preferences.edit().clear().putInt(KEY_STORAGE_SCHEMA, STORAGE_SCHEMA_V2).commit();
            }
        }
    }

    /**
     * The id is trimmed and null becomes "". A changed id wipes the old account's call and
     * markers; the same id is a no-op. A blank id leaves no account, so every later save returns
     * IGNORED or DUPLICATE.
     */
    void syncAccount(final String userId) {
        final String normalizedUserId = safe(userId);
        synchronized (LOCK) {
            final String current = preferences.getString(KEY_CURRENT_USER_ID, "");
            if (!current.equals(normalizedUserId)) {
                preferences.edit()
                        .clear()
                        .putInt(KEY_STORAGE_SCHEMA, STORAGE_SCHEMA_V2)
                        .putString(KEY_CURRENT_USER_ID, normalizedUserId)
                        .commit();
            }
        }
    }

    /**
     * Keeps only the schema stamp. With no current user, matchesCurrentAccountLocked is false
     * until syncAccount runs again.
     */
    void clearAccount() {
        synchronized (LOCK) {
            preferences.edit().clear().putInt(KEY_STORAGE_SCHEMA, STORAGE_SCHEMA_V2).commit();
        }
    }

    /**
     * Does not purge expired state. The owner id is compared as given, without trimming.
     */
    boolean matchesCurrentAccount(final IncomingCallPayload call) {
        synchronized (LOCK) {
            final String current = preferences.getString(KEY_CURRENT_USER_ID, "");
            return !current.isEmpty() && current.equals(call.ownerUserId);
        }
    }

    /**
     * Check order matters: purge, account, message dedup, sequence and terminal, expiry, occupied
     * slot, then merge or create. An earlier match short-circuits the later checks.
     */
    SaveResult saveIncoming(final IncomingCallPayload call) {
        synchronized (LOCK) {
            clearExpiredLocked();
            if (!matchesCurrentAccountLocked(call)) return SaveResult.IGNORED;
            // A repeated message id only adds its source to the stored call, and only when it is
            // for the stored room.
            if (isSeenLocked(call.messageId)) {
                mergeDuplicateSourceLocked(call);
                return SaveResult.SUPPRESSED;
            }
            final long maxSequence = maxSequenceLocked(call.roomId);
            // Example: stored max sequence 5 and incoming 5 gives IGNORED, but the message id is
            // remembered so a resend returns SUPPRESSED. With no marker the max is 0, so a
            // sequence of 0 or below is always ignored.
            if (call.sequence <= maxSequence || isTerminalLocked(call.roomId)) {
                rememberMessageLocked(preferences.edit(), call.messageId).commit();
                return SaveResult.IGNORED;
            }
            // An already expired invite still advances the room's order and marks it terminal. If
            // it is the stored call, that call is removed.
            if (call.expiresAt <= System.currentTimeMillis()) {
                final SharedPreferences.Editor editor = preferences.edit();
                recordOrderLocked(editor, call, true);
                if (matchesLocked(call.roomId)) removeCallLocked(editor);
                editor.commit();
                return SaveResult.IGNORED;
            }
            final String currentRoomId = preferences.getString(KEY_ROOM_ID, "");
            // Another room holds the slot. The new call's order is recorded so resends are
            // deduped, but the call itself is not stored.
            if (!currentRoomId.isEmpty() && !currentRoomId.equals(call.roomId)) {
                recordOrderLocked(preferences.edit(), call, false).commit();
                return SaveResult.IGNORED;
            }
            final boolean sameRoom = currentRoomId.equals(call.roomId);
            final SharedPreferences.Editor editor = preferences.edit();
            recordOrderLocked(editor, call, false);
            // A same-room update refreshes message, event, sequence, timestamp and reason. It adds
            // its source but keeps the caller, state, expiry and any claimed action.
            if (sameRoom) {
                editor.putString(KEY_MESSAGE_ID, call.messageId)
                        .putString(KEY_EVENT, call.event)
                        .putLong(KEY_SEQUENCE, call.sequence)
                        .putLong(KEY_TIMESTAMP, call.timestamp)
                        .putString(KEY_REASON, call.reason)
                        .putString(KEY_RECEIVED_SOURCES,
                                appendSource(preferences.getString(KEY_RECEIVED_SOURCES, ""), call.source))
                        .commit();
                // MERGED only while still ringing with no claimed action; otherwise SUPPRESSED, so
                // the caller does not present it again.
                return STATE_RINGING.equals(preferences.getString(KEY_STATE, STATE_RINGING))
                        && preferences.getString(KEY_PENDING_ACTION, "").isEmpty()
                        ? SaveResult.MERGED : SaveResult.SUPPRESSED;
            }
            // A new call starts ringing with an empty call UUID and no pending action. Any stale
            // action keys are removed.
            editor.putString(KEY_ROOM_ID, call.roomId)
                    .putString(KEY_ROOM_TYPE, call.roomType)
                    .putString(KEY_OWNER_USER_ID, call.ownerUserId)
                    .putString(KEY_MESSAGE_ID, call.messageId)
                    .putString(KEY_EVENT, call.event)
                    .putLong(KEY_SEQUENCE, call.sequence)
                    .putLong(KEY_TIMESTAMP, call.timestamp)
                    .putString(KEY_CALL_UUID, "")
                    .putString(KEY_CALLER_DEVICE_UUID, call.callerDeviceUuid)
                    .putString(KEY_CALLER_NAME, call.callerName)
                    .putString(KEY_REASON, call.reason)
                    .putString(KEY_FIRST_SOURCE, call.source)
                    .putString(KEY_RECEIVED_SOURCES, appendSource("", call.source))
                    .putString(KEY_STATE, STATE_RINGING)
                    .putLong(KEY_RECEIVED_AT, call.receivedAt)
                    .putLong(KEY_EXPIRES_AT, call.expiresAt)
                    .remove(KEY_PENDING_ACTION)
                    .remove(KEY_PENDING_ACTION_ID)
                    .commit();
            return SaveResult.CREATED;
        }
    }

    /**
     * Records order without storing a call. Returns true only for an unseen, newer message of the
     * current account; the terminal marker is not checked here.
     */
    boolean rememberBusyMessage(final IncomingCallPayload call) {
        synchronized (LOCK) {
            clearExpiredLocked();
            if (!matchesCurrentAccountLocked(call) || isSeenLocked(call.messageId)) return false;
            if (call.sequence <= maxSequenceLocked(call.roomId)) return false;
            recordOrderLocked(preferences.edit(), call, false).commit();
            return true;
        }
    }

    /**
     * Example: stored max 3, terminal message with sequence 4 gives APPLIED. The room is blocked
     * for 24 hours and its stored call removed; a replay then returns DUPLICATE.
     */
    TerminalResult saveTerminal(final IncomingCallPayload call) {
        synchronized (LOCK) {
            clearExpiredLocked();
            if (!matchesCurrentAccountLocked(call) || isSeenLocked(call.messageId)
                    || call.sequence <= maxSequenceLocked(call.roomId)) return TerminalResult.DUPLICATE;
            final SharedPreferences.Editor editor = preferences.edit();
            recordOrderLocked(editor, call, true);
            if (matchesLocked(call.roomId)) removeCallLocked(editor);
            editor.commit();
            return TerminalResult.APPLIED;
        }
    }

    /**
     * Advances order and marks the message seen, but leaves the stored call and the terminal
     * marker untouched.
     */
    TerminalResult saveNonPresentingState(final IncomingCallPayload call) {
        synchronized (LOCK) {
            clearExpiredLocked();
            if (!matchesCurrentAccountLocked(call) || isSeenLocked(call.messageId)
                    || call.sequence <= maxSequenceLocked(call.roomId)) return TerminalResult.DUPLICATE;
            recordOrderLocked(preferences.edit(), call, false).commit();
            return TerminalResult.APPLIED;
        }
    }

    /**
     * Only one action per call: once state is action_claimed, or an action is pending, further
     * claims return false. Each claim gets a new random action id.
     */
    boolean claimAction(final String roomId, final String action) {
        synchronized (LOCK) {
            clearExpiredLocked();
            if (!matchesLocked(roomId)) return false;
            if (!STATE_RINGING.equals(preferences.getString(KEY_STATE, STATE_RINGING))
                    || !preferences.getString(KEY_PENDING_ACTION, "").isEmpty()) return false;
            preferences.edit()
                    .putString(KEY_STATE, STATE_ACTION_CLAIMED)
                    .putString(KEY_PENDING_ACTION, action)
                    .putString(KEY_PENDING_ACTION_ID, UUID.randomUUID().toString())
                    .commit();
            return true;
        }
    }

    /**
     * Does not clear the action. It returns the same action on every call until ackPendingAction
     * removes it, or null when no action or no stored call exists.
     */
    JSONObject consumePendingAction() {
        synchronized (LOCK) {
            clearExpiredLocked();
            final String action = preferences.getString(KEY_PENDING_ACTION, "");
            if (action.isEmpty()) return null;
            String actionId = preferences.getString(KEY_PENDING_ACTION_ID, "");
            // An action without an id gets one persisted here, so a later ack can match it.
            if (actionId.isEmpty()) {
                actionId = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_PENDING_ACTION_ID, actionId).commit();
            }
            final JSONObject snapshot = snapshotLocked();
            if (snapshot == null) return null;
            snapshot.put("state", STATE_ACTION_CLAIMED);
            snapshot.put("pendingAction", action);
            snapshot.put("pendingActionId", actionId);
            return snapshot;
        }
    }

    /**
     * The id is trimmed before comparing and must equal the stored action id.
     */
    boolean ackPendingAction(final String actionId, final String result) {
        final String normalizedActionId = safe(actionId);
        synchronized (LOCK) {
            clearExpiredLocked();
            if (normalizedActionId.isEmpty()
                    || !normalizedActionId.equals(preferences.getString(KEY_PENDING_ACTION_ID, ""))) return false;
            // "retry" keeps the action for the next consume and still returns true.
            if ("retry".equals(result)) return true;
            // "success" and "permanentFailure" clear the action but leave state action_claimed, so
            // the call stays non-presentable. Any other result returns false.
            if (!"success".equals(result) && !"permanentFailure".equals(result)) return false;
            preferences.edit().remove(KEY_PENDING_ACTION).remove(KEY_PENDING_ACTION_ID).commit();
            return true;
        }
    }

    /**
     * True only for the stored room while ringing with no claimed action; the same test gates
     * MERGED in saveIncoming.
     */
    boolean isPresentable(final String roomId) {
        synchronized (LOCK) {
            clearExpiredLocked();
            return matchesLocked(roomId)
                    && STATE_RINGING.equals(preferences.getString(KEY_STATE, STATE_RINGING))
                    && preferences.getString(KEY_PENDING_ACTION, "").isEmpty();
        }
    }

    JSONObject getPendingCall() {
        synchronized (LOCK) {
            clearExpiredLocked();
            return snapshotLocked();
        }
    }

    String getRoomId() {
        synchronized (LOCK) {
            clearExpiredLocked();
            return preferences.getString(KEY_ROOM_ID, "");
        }
    }

    /**
     * Returns 0 when the room is not the stored one. getRoomType and getCallerName below fall back
     * to "audio" and "" the same way.
     */
    long getExpiresAt(final String roomId) {
        synchronized (LOCK) {
            clearExpiredLocked();
            return matchesLocked(roomId) ? preferences.getLong(KEY_EXPIRES_AT, 0L) : 0L;
        }
    }

    String getRoomType(final String roomId) {
        synchronized (LOCK) {
            clearExpiredLocked();
            return matchesLocked(roomId) ? preferences.getString(KEY_ROOM_TYPE, "audio") : "audio";
        }
    }

    String getCallerName(final String roomId) {
        synchronized (LOCK) {
            clearExpiredLocked();
            return matchesLocked(roomId) ? preferences.getString(KEY_CALLER_NAME, "") : "";
        }
    }

    /**
     * Marks the room terminal for 24 hours even when it is not the stored call, so later invites
     * for it are IGNORED. A blank id returns false without writing anything.
     */
    boolean cancel(final String roomId) {
        final String normalizedRoomId = safe(roomId);
        if (normalizedRoomId.isEmpty()) return false;
        synchronized (LOCK) {
            clearExpiredLocked();
            final boolean matched = matchesLocked(normalizedRoomId);
            final SharedPreferences.Editor editor = preferences.edit();
            if (matched) removeCallLocked(editor);
            editor.putLong(terminalUntilKey(normalizedRoomId), System.currentTimeMillis() + MESSAGE_RETENTION_MS).commit();
            return matched;
        }
    }

    // Drops an expired call (marking its room terminal) and purges expired dedup/order markers.
    private void clearExpiredLocked() {
        // An expiry of 0 means no stored call. The removal is committed before the marker sweep
        // below reads getAll.
        final long now = System.currentTimeMillis();
        final long expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L);
        if (expiresAt > 0L && expiresAt <= now) {
            final String roomId = preferences.getString(KEY_ROOM_ID, "");
            final SharedPreferences.Editor editor = removeCallLocked(preferences.edit());
            if (!roomId.isEmpty()) editor.putLong(terminalUntilKey(roomId), now + MESSAGE_RETENTION_MS);
            editor.commit();
        }
        // Second pass: removes every seen, sequence or terminal marker whose Long time is at or
        // before now. Keys with other prefixes or non-Long values are skipped.
        final SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            final String key = entry.getKey();
            if ((!key.startsWith("seen_message_until:")
                    && !key.startsWith("sequence_until:")
                    && !key.startsWith("terminal_until:"))
                    || !(entry.getValue() instanceof Long)
                    || (Long) entry.getValue() > now) continue;
            editor.remove(key);
            // When a room's sequence marker expires, its max sequence goes too. Example: max 7
            // written 24 hours ago is dropped, so a new invite with sequence 1 is accepted again.
            if (key.startsWith("sequence_until:")) editor.remove(maxSequenceKey(key.substring("sequence_until:".length())));
            changed = true;
        }
        if (changed) editor.commit();
    }

    private boolean matchesCurrentAccountLocked(final IncomingCallPayload call) {
        final String current = preferences.getString(KEY_CURRENT_USER_ID, "");
        return !current.isEmpty() && current.equals(call.ownerUserId);
    }

    private long maxSequenceLocked(final String roomId) {
        return preferences.getLong(maxSequenceKey(roomId), 0L);
    }

    /**
     * Blank message ids never count as seen, so such messages are never deduped.
     */
    private boolean isSeenLocked(final String messageId) {
        return !safe(messageId).isEmpty()
                && preferences.getLong(seenMessageUntilKey(messageId), 0L) > System.currentTimeMillis();
    }

    private boolean isTerminalLocked(final String roomId) {
        return preferences.getLong(terminalUntilKey(roomId), 0L) > System.currentTimeMillis();
    }

    /**
     * Adds the source only when the duplicate is for the stored room; otherwise nothing is
     * written.
     */
    private void mergeDuplicateSourceLocked(final IncomingCallPayload call) {
        if (!matchesLocked(call.roomId)) return;
        preferences.edit().putString(KEY_RECEIVED_SOURCES,
                appendSource(preferences.getString(KEY_RECEIVED_SOURCES, ""), call.source)).commit();
    }

    // Marks the message as seen and advances the room's sequence; terminal also blocks the room.
    private static SharedPreferences.Editor recordOrderLocked(
            final SharedPreferences.Editor editor, final IncomingCallPayload call, final boolean terminal) {
        // The seen, sequence and terminal markers all share this single expiry.
        final long retentionUntil = System.currentTimeMillis() + MESSAGE_RETENTION_MS;
        // Overwrites the room's max with this sequence; every caller has already checked that it
        // is larger.
        editor.putLong(seenMessageUntilKey(call.messageId), retentionUntil)
                .putLong(maxSequenceKey(call.roomId), call.sequence)
                .putLong(sequenceUntilKey(call.roomId), retentionUntil);
        if (terminal) editor.putLong(terminalUntilKey(call.roomId), retentionUntil);
        return editor;
    }

    /**
     * Writes only the seen marker, leaving the room's max sequence unchanged; blank ids write
     * nothing.
     */
    private static SharedPreferences.Editor rememberMessageLocked(
            final SharedPreferences.Editor editor, final String messageId) {
        if (!safe(messageId).isEmpty()) editor.putLong(seenMessageUntilKey(messageId),
                System.currentTimeMillis() + MESSAGE_RETENTION_MS);
        return editor;
    }

    // Sources are stored as "|a||b|" so each one can be matched with its delimiters.
    private static String appendSource(final String currentSources, final String source) {
        final String normalizedSource = safe(source);
        final String value = currentSources == null ? "" : currentSources;
        // Example: "" plus "a" gives "|a|"; adding "b" gives "|a||b|"; adding "a" again, or a
        // blank source, leaves the value unchanged.
        if (normalizedSource.isEmpty() || value.contains("|" + normalizedSource + "|")) return value;
        return value + "|" + normalizedSource + "|";
    }

    /**
     * Removes every current-call field. The account, schema and all per-message and per-room
     * markers stay.
     */
    private static SharedPreferences.Editor removeCallLocked(final SharedPreferences.Editor editor) {
        return editor.remove(KEY_ROOM_ID)
                .remove(KEY_ROOM_TYPE)
                .remove(KEY_OWNER_USER_ID)
                .remove(KEY_MESSAGE_ID)
                .remove(KEY_EVENT)
                .remove(KEY_SEQUENCE)
                .remove(KEY_TIMESTAMP)
                .remove(KEY_CALL_UUID)
                .remove(KEY_CALLER_DEVICE_UUID)
                .remove(KEY_CALLER_NAME)
                .remove(KEY_REASON)
                .remove(KEY_FIRST_SOURCE)
                .remove(KEY_RECEIVED_SOURCES)
                .remove(KEY_STATE)
                .remove(KEY_RECEIVED_AT)
                .remove(KEY_EXPIRES_AT)
                .remove(KEY_PENDING_ACTION)
                .remove(KEY_PENDING_ACTION_ID);
    }

    /**
     * The room id is trimmed first, and a blank id never matches.
     */
    private boolean matchesLocked(final String roomId) {
        final String normalizedRoomId = safe(roomId);
        return !normalizedRoomId.isEmpty() && normalizedRoomId.equals(preferences.getString(KEY_ROOM_ID, ""));
    }

    /**
     * Returns null when no call is stored. targetUserId repeats the owner, source falls back to
     * "push" only when no first source is stored, and deliveryId and stateVersion copy the
     * messageId and sequence.
     */
    private JSONObject snapshotLocked() {
        final String roomId = preferences.getString(KEY_ROOM_ID, "");
        if (roomId.isEmpty()) return null;
        final JSONObject call = new JSONObject();
        call.put("roomId", roomId);
        call.put("roomType", preferences.getString(KEY_ROOM_TYPE, "audio"));
        call.put("ownerUserId", preferences.getString(KEY_OWNER_USER_ID, ""));
        call.put("targetUserId", preferences.getString(KEY_OWNER_USER_ID, ""));
        call.put("messageId", preferences.getString(KEY_MESSAGE_ID, ""));
        call.put("sequence", preferences.getLong(KEY_SEQUENCE, 0L));
        call.put("event", preferences.getString(KEY_EVENT, "SW_RTC_CALL_INVITED"));
        call.put("timestamp", preferences.getLong(KEY_TIMESTAMP, 0L));
        call.put("callUUID", preferences.getString(KEY_CALL_UUID, ""));
        call.put("callerDeviceUuid", preferences.getString(KEY_CALLER_DEVICE_UUID, ""));
        call.put("callerName", preferences.getString(KEY_CALLER_NAME, ""));
        call.put("reason", preferences.getString(KEY_REASON, ""));
        call.put("firstSource", preferences.getString(KEY_FIRST_SOURCE, ""));
        call.put("receivedSources", preferences.getString(KEY_RECEIVED_SOURCES, ""));
        call.put("source", preferences.getString(KEY_FIRST_SOURCE, "push"));
        call.put("state", preferences.getString(KEY_STATE, STATE_RINGING));
        call.put("receivedAt", preferences.getLong(KEY_RECEIVED_AT, 0L));
        call.put("expiresAt", preferences.getLong(KEY_EXPIRES_AT, 0L));
        call.put("pendingAction", preferences.getString(KEY_PENDING_ACTION, ""));
        call.put("pendingActionId", preferences.getString(KEY_PENDING_ACTION_ID, ""));
        call.put("deliveryId", call.getString("messageId"));
        call.put("stateVersion", call.getLongValue("sequence"));
        return call;
    }

    private static String seenMessageUntilKey(final String messageId) {
        return "seen_message_until:" + messageId;
    }

    private static String maxSequenceKey(final String roomId) {
        return "max_sequence:" + roomId;
    }

    private static String sequenceUntilKey(final String roomId) {
        return "sequence_until:" + roomId;
    }

    private static String terminalUntilKey(final String roomId) {
        return "terminal_until:" + roomId;
    }

    /**
     * Null becomes "", and any other value is converted with String.valueOf and trimmed.
     */
    private static String safe(final Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static final String KEY_CURRENT_USER_ID = "current_user_id";
    private static final String KEY_STORAGE_SCHEMA = "storage_schema";
    /**
     * These prefixes match the literals built by the key helpers above and scanned in
     * clearExpiredLocked.
     */
    private static final String KEY_MAX_SEQUENCE_PREFIX = "max_sequence:";
    private static final String KEY_SEEN_MESSAGE_UNTIL_PREFIX = "seen_message_until:";
    private static final String KEY_SEQUENCE_UNTIL_PREFIX = "sequence_until:";
    private static final String KEY_TERMINAL_UNTIL_PREFIX = "terminal_until:";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_ROOM_TYPE = "room_type";
    private static final String KEY_OWNER_USER_ID = "owner_user_id";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_EVENT = "event";
    private static final String KEY_SEQUENCE = "sequence";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_CALL_UUID = "call_uuid";
    private static final String KEY_CALLER_DEVICE_UUID = "caller_device_uuid";
    private static final String KEY_CALLER_NAME = "caller_name";
    private static final String KEY_REASON = "reason";
    private static final String KEY_FIRST_SOURCE = "first_source";
    private static final String KEY_RECEIVED_SOURCES = "received_sources";
    private static final String KEY_STATE = "state";
    private static final String KEY_RECEIVED_AT = "received_at";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_PENDING_ACTION = "pending_action";
    private static final String KEY_PENDING_ACTION_ID = "pending_action_id";
}
