/*
 * classify is the only operation: it maps the active and incoming identifiers to an Admission
 * value, and the class holds no state.
 */
package com.ixbemex.yxgplugin.push;

/**
 * Decides how an incoming call relates to the currently active call:
 * no active call, the same call again, or a different call while busy.
 */
final class RtcActiveCallPolicy {
    private RtcActiveCallPolicy() {
    }

    static Admission classify(
            String activeRoomId,
            int activeTenantId,
            int incomingTenantId,
            String activeCallId,
            String incomingCallId
    ) {
        String activeRoom = normalize(activeRoomId);
        // A blank active room, or differing tenants, counts as no active call. For example, active
        // tenant 5 and incoming tenant 7 give IDLE even when the call ids are equal.
        if (activeRoom.isEmpty() || activeTenantId != incomingTenantId) {
            return Admission.IDLE;
        }
        String callId = normalize(activeCallId);
        // A blank active call id never matches, so the same tenant with no call id gives BUSY. Ids
        // are trimmed first, so " c1 " and "c1" give SAME_CALL.
        if (!callId.isEmpty() && callId.equals(normalize(incomingCallId))) {
            return Admission.SAME_CALL;
        }
        return Admission.BUSY;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    enum Admission {
        IDLE,
        SAME_CALL,
        BUSY,
    }
}
