/*
 * Tests how the push module routes device-message pushes for the micro-chat account. A push for
 * the synced user u1 becomes a notification and, once tapped, a pending open; a push for another
 * user becomes a pending invalidation. Setup resets the push process, sets the event listener,
 * initializes and syncs account u1. Pending opens and invalidations stay readable until acked with
 * their exact id, and clearMicroChatPushState drops them together with the notifications.
 */
package com.ixbemex.yxgplugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.ixbemex.yxgplugin.PluginHostExample;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicroChatTest {
    private PluginHostExample.Host host;

    @Before
    public void freshProcess() throws Exception {
        PushregModuleTest.freshPushProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host = new PluginHostExample.Host();
        host.run(CallsIncomingTest.PUSH_META);
        host.run("push.PushModule setEventListener");
        host.run("push.PushModule initialize {}");
        host.run("push.PushModule syncMicroChatAccount {\"userId\":\"u1\"}");
    }

    /**
     * Builds a U-Push message whose msg_id and deliveryId are both the delivery argument and whose
     * text is "hi " plus it. A null device omits targetDevice entirely, which
     * messageMissingRoutingIsFlaggedAndStillShown relies on.
     */
    static String message(String delivery, String user, String device) {
        return "{\"msg_id\":\"" + delivery + "\",\"title\":\"Door\",\"text\":\"hi " + delivery + "\",\"extra\":{\"event\":\"WECHAT_DEVICE_MESSAGE\","
                + "\"deliveryId\":\"" + delivery + "\",\"roomId\":\"room1\",\"targetUserId\":\"" + user + "\""
                + (device == null ? "" : ",\"targetDevice\":\"" + device + "\"") + "}}";
    }

    private JSONObject answer(String line) throws Exception {
        return CallsIncomingTest.call(host, line);
    }

    private JSONObject data(String line) throws Exception {
        return answer(line).getJSONObject("data");
    }

    private List<String> shade() throws Exception {
        // Records the output size first so that only the lines printed by this one "shade" command
        // are returned, listing the notifications showing at that moment.
        int before = host.output().size();
        host.run("shade");
        return new ArrayList<>(host.output().subList(before, host.output().size()));
    }

    @Test
    public void messageForAccountShowsNotificationAndTapIsPendingUntilAcked() throws Exception {
        host.run("push custom " + message("d1", "u1", "dev1"));
        List<String> shown = shade();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).endsWith(" Door | hi d1"));
        assertNotNull(PushregModuleTest.lastEvent(host, "microChatNotificationReceived"));
        host.run("tapnotification");
        assertTrue(shade().isEmpty());
        assertNotNull(PushregModuleTest.lastEvent(host, "microChatNotificationOpened"));
        JSONObject open = data("push.PushModule getPendingMicroChatOpen");
        assertEquals("d1", open.getString("deliveryId"));
        // Reading the pending open again returns the same openId, so a read does not consume it.
        // An ack with a different id fails and leaves it in place.
        assertEquals(open.getString("openId"), data("push.PushModule getPendingMicroChatOpen").getString("openId"));
        assertFalse(answer("push.PushModule ackPendingMicroChatOpen {\"openId\":\"other\"}").getBooleanValue("success"));
        assertTrue(answer("push.PushModule ackPendingMicroChatOpen {\"openId\":\"" + open.getString("openId") + "\"}").getBooleanValue("success"));
        assertNull(data("push.PushModule getPendingMicroChatOpen").get("openId"));
    }

    @Test
    public void messageForAnotherUserIsAnInvalidationUntilAcked() throws Exception {
        host.run("push custom " + message("d2", "u2", "dev9"));
        JSONObject invalidation = data("push.PushModule getPendingMicroChatInvalidation");
        assertEquals("u2", invalidation.getString("targetUserId"));
        assertEquals("dev9", invalidation.getString("targetDevice"));
        assertTrue(answer("push.PushModule ackPendingMicroChatInvalidation {\"invalidationId\":\""
                + invalidation.getString("invalidationId") + "\"}").getBooleanValue("success"));
        assertNull(data("push.PushModule getPendingMicroChatInvalidation").get("invalidationId"));
    }

    @Test
    public void visibleConversationShowsNoNotificationAndConsumeRemovesItsNotifications() throws Exception {
        // While the conversation for u1 and device dev1 is visible, d3 for dev1 gets no
        // notification but d4 for dev2 does.
        host.run("push.PushModule setMicroChatConversationVisible {\"visible\":true,\"userId\":\"u1\",\"uuid\":\"dev1\"}");
        host.run("push custom " + message("d3", "u1", "dev1"));
        host.run("push custom " + message("d4", "u1", "dev2"));
        assertEquals(1, shade().size());
        host.run("push.PushModule setMicroChatConversationVisible {\"visible\":false}");
        host.run("push custom " + message("d5", "u1", "dev1"));
        assertEquals(2, shade().size());
        // Consuming u1/dev1 removes only d5 and leaves d4. Sending d5 again afterwards still
        // leaves just one notification in the shade.
        JSONObject consumed = data("push.PushModule consumeMicroChatConversationNotifications {\"userId\":\"u1\",\"uuid\":\"dev1\"}");
        assertEquals(1, consumed.getIntValue("notificationsRemoved"));
        List<String> left = shade();
        assertEquals(1, left.size());
        assertTrue(left.get(0).endsWith("hi d4"));
        host.run("push custom " + message("d5", "u1", "dev1"));
        assertEquals(1, shade().size());
    }

    @Test
    public void clearStateForgetsPendingAndCancelsNotifications() throws Exception {
        host.run("push custom " + message("d6", "u1", "dev1"));
        host.run("push.PushModule clearMicroChatPushState");
        assertTrue(shade().isEmpty());
        assertNull(data("push.PushModule getPendingMicroChatInvalidation").get("invalidationId"));
    }

    @Test
    public void messageMissingRoutingIsFlaggedAndStillShown() throws Exception {
        host.run("push.PushModule setMicroChatConversationVisible {\"visible\":true,\"userId\":\"u1\",\"uuid\":\"dev1\"}");
        // Without targetDevice the message is flagged routingInvalid, and it is shown even though
        // the dev1 conversation is visible.
        host.run("push custom " + message("d7", "u1", null));
        assertTrue(data("push.PushModule getPendingMicroChatInvalidation").getBooleanValue("routingInvalid"));
        assertEquals(1, shade().size());
    }

    @Test
    public void umengAndVendorClicksOpenTheConversation() throws Exception {
        // "push click" takes the U-Push click path and "push vendorclick" the vendor one. Both
        // yield a pending open, and the state is cleared between them so the second open can be
        // seen.
        host.run("push click " + message("d8", "u1", "dev1"));
        assertEquals("d8", data("push.PushModule getPendingMicroChatOpen").getString("deliveryId"));
        host.run("push.PushModule clearMicroChatPushState");
        host.run("push vendorclick " + message("d9", "u1", "dev1"));
        assertEquals("d9", data("push.PushModule getPendingMicroChatOpen").getString("deliveryId"));
    }

    @Test
    public void payloadRules() throws Exception {
        // Only event WECHAT_DEVICE_MESSAGE parses. The target user id is trimmed, a numeric
        // targetDevice counts as present but invalid, and the notification title comes from the
        // message title.
        assertNull(MicroChatPushPayload.from(new UMessage(new org.json.JSONObject("{\"custom\":{\"event\":\"OTHER\"}}"))));
        MicroChatPushPayload custom = MicroChatPushPayload.from(new UMessage(new org.json.JSONObject(
                "{\"title\":\"T\",\"custom\":{\"event\":\"WECHAT_DEVICE_MESSAGE\",\"targetUserId\":\" u1 \",\"targetDevice\":7}}")));
        assertEquals("u1", custom.targetUserId);
        assertTrue(custom.targetDevicePresent);
        assertTrue(custom.routingInvalid);
        assertEquals("T", custom.notificationTitle);
        // A payload built from intent extras with user and device but no deliveryId or roomId is
        // still flagged routingInvalid. An intent without extras gives null.
        MicroChatPushPayload intent = MicroChatPushPayload.from(new Intent().putExtra("event", "WECHAT_DEVICE_MESSAGE")
                .putExtra("targetUserId", "u1").putExtra("targetDevice", "dev1"));
        assertTrue(intent.routingInvalid);
        assertNull(MicroChatPushPayload.from(new Intent()));
    }
}
