/*
 * The small rules behind MicroChatPushCoordinator's queues: when a stored item has expired, which
 * id may acknowledge a queue head, and whether an item belongs to a conversation.
 */
package com.ixbemex.yxgplugin.push;

final class MicroChatQueuePolicy {
    private MicroChatQueuePolicy() {
    }

    /**
     * An item with no creation time (0 or less) is expired; otherwise it lives for ttl
     * milliseconds.
     */
    static boolean isExpired(long createdAt, long now, long ttl) {
        return createdAt <= 0 || now - createdAt >= ttl;
    }

    /** Only the head's own non-blank id acknowledges it. */
    static boolean canAckHead(String rawId, String headId) {
        String id = safe(rawId);
        return !id.isEmpty() && id.equals(safe(headId));
    }

    /**
     * An item belongs to the conversation (userId, device) when the account it was stored under
     * is that user and it targets that user and device. Blank values never match.
     */
    static boolean matchesConversation(
        String account,
        String targetUserId,
        String targetDevice,
        String userId,
        String device
    ) {
        String user = safe(userId);
        String deviceId = safe(device);
        return !user.isEmpty()
            && !deviceId.isEmpty()
            && user.equals(safe(account))
            && user.equals(safe(targetUserId))
            && deviceId.equals(safe(targetDevice));
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
