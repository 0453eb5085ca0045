/*
 * Drives the push module's incoming-call handling through the example plugin host. Tests feed
 * call-signal envelopes, then check notifications, the full-screen call screen, pending actions
 * and reject requests. Each test starts from a reset push process with notification permission
 * granted, a local reject server on a free port and a reject session that points at it. Answers
 * are read back from the host's printed output: call() runs a line and parses the last callback of
 * that method, and serverLine() polls for the request line the reject server printed.
 */
package com.ixbemex.yxgplugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class CallsIncomingTest {
    private PluginHostExample.Host host;
    private int port;

    @Before
    public void freshProcess() throws Exception {
        // Clears the per-process push singletons so that state from an earlier test, such as a
        // pending call or a reject session, cannot leak into this one.
        PushregModuleTest.freshPushProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Binding port 0 lets the system pick a free port, and the socket is closed at once so
        // that the host's reject server can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host = new PluginHostExample.Host();
        host.run("rejectserver " + port);
        host.run("push.PushModule syncRejectSession {\"cancelBaseUrl\":\"http://127.0.0.1:" + port
                + "\",\"userId\":\"42\",\"apiToken\":\"tok\",\"language\":\"zh\"}");
    }

    /** The host app's meta-data with the keys PushConfig requires. */
    static final String PUSH_META = "push meta {\"UMENG_APPKEY\":\"key1\",\"UMENG_MESSAGE_SECRET\":\"sec1\","
            + "\"YXG_XIAOMI_APP_ID\":\"mi1\",\"YXG_XIAOMI_APP_KEY\":\"mik\"}";

    /**
     * Builds a version 2 envelope whose messageId embeds the room and the sequence: room r1 with
     * seq 1 gives "rtc:r1:1:user:42". duplicatesTerminalsAndBrokenSignals relies on that id
     * agreeing with the sequence field. The target is user 42, matching the reject session, and
     * the caller is device dev1 with display name "Door".
     */
    static String envelope(String event, String room, int seq, String type) {
        return "{\"schema\":\"rtc.call.event\",\"version\":2,\"event\":\"" + event + "\",\"messageId\":\"rtc:" + room + ":" + seq
                + ":user:42\",\"sequence\":" + seq + ",\"timestamp\":" + System.currentTimeMillis()
                + ",\"target\":{\"identityType\":\"user\",\"identityId\":\"42\"},\"data\":{\"roomId\":\"" + room
                + "\",\"scene\":\"direct\",\"roomType\":\"" + type + "\",\"initiator\":{\"identityType\":\"device\","
                + "\"identityId\":\"dev1\",\"displayName\":\"Door\"},\"actor\":{\"identityType\":\"device\",\"identityId\":\"dev1\"}}}";
    }

    private JSONObject call(String line) throws Exception {
        return call(host, line);
    }

    /** The last answer of that PushModule method, after running the line. */
    static JSONObject call(PluginHostExample.Host host, String line) throws Exception {
        host.run(line);
        String last = null;
        // The method name is the second word of the line, so "push.PushModule
        // consumePendingAction" matches lines starting "callback PushModule.consumePendingAction
        // ". The last such line wins, because earlier calls of the same method stay in the output.
        // If no line matches, last stays null and the substring call throws NullPointerException.
        for (String out : host.output()) if (out.startsWith("callback PushModule." + line.split(" ")[1] + " ")) last = out;
        return JSON.parseObject(last.substring(last.indexOf('{')));
    }

    private JSONObject ingest(String event, String room, int seq, String type) throws Exception {
        return call("push.PushModule ingestCallSignal {\"source\":\"mqtt\",\"envelope\":" + envelope(event, room, seq, type) + "}");
    }

    private String serverLine() throws Exception {
        // Polls up to 300 rounds, running "wait 10" between them, because the reject request
        // arrives after the tap returns. Null after all rounds means no request came, which
        // rejectSessionRules asserts.
        for (int i = 0; i < 300; i++) {
            for (String out : host.output()) if (out.startsWith("server ")) return out;
            host.run("wait 10");
        }
        return null;
    }

    @Test
    public void audioSignalShowsNotificationAndCallScreen() throws Exception {
        // A first invite for a new room answers "created". The notification then shows the
        // initiator's displayName with the voice label and the reject and answer buttons.
        assertEquals("created", ingest("SW_RTC_CALL_INVITED", "r1", 1, "voice").getJSONObject("data").getString("status"));
        host.run("callnotice");
        assertEquals("callnotice Door | 语音通话邀请 | [拒绝] [接听]", host.last());
        // "callnotice fullscreen" fires the full-screen path, which brings IncomingCallActivity to
        // the front; its type label follows roomType.
        host.run("callnotice fullscreen");
        assertTrue(host.front() instanceof IncomingCallActivity);
        assertEquals("语音通话邀请", ((TextView) host.front().findViewById(R.id.yxg_push_incoming_type)).getText().toString());
    }

    @Test
    public void videoCallFromPushMessageShowsVideoScreen() throws Exception {
        // Here the envelope arrives as a U-Push custom message instead of through
        // ingestCallSignal, so the push meta-data and initialize are needed first. roomType video
        // selects the video label.
        host.run(PUSH_META);
        host.run("push.PushModule initialize {}");
        host.run("push custom {\"custom\":" + envelope("SW_RTC_CALL_INVITED", "r2", 1, "video") + "}");
        host.run("callnotice fullscreen");
        assertEquals("视频通话邀请", ((TextView) host.front().findViewById(R.id.yxg_push_incoming_type)).getText().toString());
    }

    @Test
    public void answerOnScreenRecordsActionUntilAcked() throws Exception {
        ingest("SW_RTC_CALL_INVITED", "r3", 1, "voice");
        host.run("callnotice fullscreen");
        host.run("tap yxg_push_answer");
        // Answering closes the call screen. The action stays pending until ackPendingAction is
        // called with its id and outcome success; after that, consume answers with no data.
        assertTrue(!(host.front() instanceof IncomingCallActivity));
        JSONObject action = call("push.PushModule consumePendingAction").getJSONObject("data");
        assertEquals("answer", action.getString("pendingAction"));
        assertTrue(call("push.PushModule ackPendingAction {\"actionId\":\"" + action.getString("pendingActionId")
                + "\",\"outcome\":\"success\"}").getBooleanValue("success"));
        assertNull(call("push.PushModule consumePendingAction").get("data"));
    }

    @Test
    public void answerFromNotificationRecordsAction() throws Exception {
        ingest("SW_RTC_CALL_INVITED", "r4", 1, "voice");
        host.run("callnotice answer");
        assertEquals("answer", call("push.PushModule consumePendingAction").getJSONObject("data").getString("pendingAction"));
        // Answering from the notification also removes the notification, so "callnotice" prints
        // none.
        host.run("callnotice");
        assertEquals("callnotice none", host.last());
    }

    @Test
    public void vendorNotificationClickEntersThroughEntryActivity() throws Exception {
        // A vendor-channel click carries the same envelope but records pendingAction "open" for
        // the room, not "answer".
        host.run("push vendorclick {\"custom\":" + envelope("SW_RTC_CALL_INVITED", "r8", 1, "voice") + "}");
        JSONObject action = call("push.PushModule consumePendingAction").getJSONObject("data");
        assertEquals("r8", action.getString("roomId"));
        assertEquals("open", action.getString("pendingAction"));
    }

    @Test
    public void rejectOnScreenReachesServerAndClearsCall() throws Exception {
        ingest("SW_RTC_CALL_INVITED", "r5", 1, "voice");
        host.run("callnotice fullscreen");
        host.run("tap yxg_push_reject");
        String request = serverLine();
        // The request uses the apiToken from syncRejectSession as its bearer token and posts
        // roomId, userId and action. Afterwards no call is pending.
        assertTrue(request.startsWith("server POST /reject Bearer tok {"));
        // fastjson writes the keys in hash order: the body is compared as JSON.
        assertEquals(JSON.parseObject("{\"roomId\":\"r5\",\"userId\":\"42\",\"action\":\"reject\"}"),
                JSON.parseObject(request.substring(request.indexOf('{'))));
        assertNull(call("push.PushModule getPendingCall").get("data"));
    }

    @Test
    public void rejectFromNotificationReachesServer() throws Exception {
        ingest("SW_RTC_CALL_INVITED", "r6", 1, "video");
        host.run("callnotice reject");
        assertTrue(serverLine().contains("\"roomId\":\"r6\""));
        assertNull(call("push.PushModule getPendingCall").get("data"));
    }

    @Test
    public void clearIncomingCallDismissesIt() throws Exception {
        ingest("SW_RTC_CALL_INVITED", "r7", 1, "voice");
        // clearIncomingCall by roomId drops both the notification and the pending call.
        call("push.PushModule clearIncomingCall {\"roomId\":\"r7\"}");
        host.run("callnotice");
        assertEquals("callnotice none", host.last());
        assertNull(call("push.PushModule getPendingCall").get("data"));
    }

    @Test
    public void rejectSessionRules() throws Exception {
        // Without cancelBaseUrl the session is refused with CONFIG_MISSING.
        JSONObject failed = call("push.PushModule syncRejectSession {\"userId\":\"42\",\"apiToken\":\"t\"}");
        assertEquals("CONFIG_MISSING", failed.getString("code"));
        call("push.PushModule clearRejectSession");
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // With no session the reject still runs its completion callback, which counts the latch
        // down within five seconds, but no request reaches the server.
        NativeRejectManager.get(host.activity()).reject("r8", done::countDown);
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        host.run("wait 100");
        assertNull(serverLine());
        // After the sign-out the call account is gone too: signals are refused.
        assertEquals("busy", ingest("SW_RTC_CALL_INVITED", "r8", 1, "voice").getJSONObject("data").getString("status"));
    }

    @Test
    public void duplicatesTerminalsAndBrokenSignals() throws Exception {
        // Signals for one room in turn: seq 2 creates the call, and the same message again is
        // "duplicate". A lower seq 1 is "busy", and the cancel at seq 3 answers "cancelled". A
        // later invite at seq 4 for that ended room is again "busy".
        assertEquals("created", ingest("SW_RTC_CALL_INVITED", "r9", 2, "voice").getJSONObject("data").getString("status"));
        assertEquals("duplicate", ingest("SW_RTC_CALL_INVITED", "r9", 2, "voice").getJSONObject("data").getString("status"));
        assertEquals("busy", ingest("SW_RTC_CALL_INVITED", "r9", 1, "voice").getJSONObject("data").getString("status"));
        assertEquals("cancelled", ingest("SW_RTC_CALL_CANCELLED", "r9", 3, "voice").getJSONObject("data").getString("status"));
        assertEquals("busy", ingest("SW_RTC_CALL_INVITED", "r9", 4, "voice").getJSONObject("data").getString("status"));
        String bad = envelope("SW_RTC_CALL_INVITED", "r10", 1, "voice");
        // Each variant must fail validation: version given as the string "2", a messageId whose
        // sequence 2 disagrees with sequence field 1, an initiator changed to user "042", and a
        // JSON array instead of an object.
        for (String broken : new String[]{bad.replace("\"version\":2", "\"version\":\"2\""),
                bad.replace("rtc:r10:1:", "rtc:r10:2:"), bad.replace("\"device\",\"identityId\":\"dev1\",\"displayName\"",
                "\"user\",\"identityId\":\"042\",\"displayName\""), "[1]"}) {
            assertEquals("INVALID_CALL_SIGNAL", call("push.PushModule ingestCallSignal {\"envelope\":" + broken + "}").getString("code"));
        }
    }

    @Test
    public void activeCallPolicyAndBusyReject() throws Exception {
        // classify answers IDLE when the first value is blank or when the two numbers differ (5
        // and 7). It answers SAME_CALL when the last two strings match after trimming, and BUSY
        // when both are empty.
        assertEquals(RtcActiveCallPolicy.Admission.IDLE, RtcActiveCallPolicy.classify(" ", 1, 1, "c", "c"));
        assertEquals(RtcActiveCallPolicy.Admission.IDLE, RtcActiveCallPolicy.classify("s", 5, 7, "c", "c"));
        assertEquals(RtcActiveCallPolicy.Admission.SAME_CALL, RtcActiveCallPolicy.classify("s", 1, 1, " c ", "c"));
        assertEquals(RtcActiveCallPolicy.Admission.BUSY, RtcActiveCallPolicy.classify("s", 1, 1, "", ""));
        // Records an active session for this very process in room "other", so the new invite for
        // r11 is answered busy and is also rejected on the server.
        host.activity().getSharedPreferences("yxg_rtc_activity_state", 0).edit().putString("active_session_id", "s")
                .putInt("active_process_id", android.os.Process.myPid()).putString("active_room_id", "other").commit();
        assertEquals("busy", ingest("SW_RTC_CALL_INVITED", "r11", 1, "voice").getJSONObject("data").getString("status"));
        assertTrue(serverLine().contains("\"roomId\":\"r11\""));
    }
}
