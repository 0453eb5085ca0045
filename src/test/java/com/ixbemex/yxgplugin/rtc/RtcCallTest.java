/*
 * Exercises the RTC module through the plugin host. openCall starts a call screen, and "rtc ..."
 * host lines grant or deny permissions, simulate joining and leaving a channel, press buttons by
 * label and broadcast terminal rooms. The screen reports back through openCall callback lines.
 * events() turns those lines into an ordered list of names, optionally with one data field, and
 * endReason() reads the closing event.
 */
package com.ixbemex.yxgplugin.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtcCallTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own host.
     */
    private final PluginHostExample.Host host = new PluginHostExample.Host();

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    /** The call screen's events in order, as "event" or "event:detail" for the given key. */
    private List<String> events(String key) {
        List<String> events = new ArrayList<>();
        for (String line : host.output()) {
            if (line.startsWith("callback RtcModule.openCall ")) {
                // 28 is the length of "callback RtcModule.openCall " (9 + 18 + 1), so the
                // substring is the JSON payload.
                JSONObject payload = JSON.parseObject(line.substring(28));
                Object value = payload.getJSONObject("data").get(key);
                events.add(payload.getString("event") + (value == null ? "" : ":" + value));
            }
        }
        return events;
    }

    /**
     * The uid 3000000000 is above Java's int maximum but fits in unsigned 32 bits, and
     * videoCallJoinsSeesTheFarSideAndEndsWhenItLeaves expects it echoed unchanged.
     */
    private static final String VIDEO =
            "rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\"c1\",\"roomId\":\"r1\",\"uid\":3000000000}";

    @Test
    public void getSdkVersionAnswersTheEngineVersion() throws Exception {
        run("rtc.RtcModule getSdkVersion");
        assertEquals("callback RtcModule.getSdkVersion {\"success\":true,\"version\":\""
                + io.agora.rtc2.RtcEngine.getSdkVersion() + "\"}", host.last());
    }

    @Test
    public void videoCallJoinsSeesTheFarSideAndEndsWhenItLeaves() throws Exception {
        // Opens the call, grants permissions, then joins and leaves c1. The state goes from
        // preparing through connecting, waiting_remote and connected to ended.
        run(VIDEO, "rtc grant", "rtc join c1 42", "rtc leave c1");
        assertEquals(List.of("opening", "callStateChanged:preparing", "activityReady",
                "callStateChanged:connecting", "callStateChanged:waiting_remote", "joined",
                "callStateChanged:connected", "remoteJoined", "remoteOffline",
                "callStateChanged:ended", "closed:ended"), events("state"));
        assertTrue(host.output().toString().contains("\"uid\":3000000000,\"channel\":\"c1\""));
        assertEquals("remote_left", endReason());
    }

    private String endReason() {
        String closed = host.last();
        // The call must already be closed: the last output line has to be the closed event, whose
        // data holds endReason.
        assertTrue(closed, closed.contains("\"event\":\"closed\""));
        return JSON.parseObject(closed.substring(28)).getJSONObject("data").getString("endReason");
    }

    @Test
    public void audioCallControlsMuteSpeakerAndHangUp() throws Exception {
        // Buttons are pressed by their labels. This incoming audio call passes uid as the string
        // "7" and is still accepted.
        run("rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\"c2\",\"uid\":\"7\",\"mode\":\"audio\",\"incoming\":true}",
                "rtc grant", "rtc join c2 8",
                "rtc press Mute microphone", "rtc press Turn speaker on", "rtc press End call");
        List<String> events = events("muted");
        assertTrue(events.toString(), events.contains("localAudioChanged:true"));
        assertTrue(events("enabled").contains("speakerphoneChanged:true"));
        assertTrue(events("speakerEnabled").contains("audioRouteChanged:true"));
        assertEquals("local_hangup", endReason());
    }

    @Test
    public void videoCallControlsCameraAndSwitch() throws Exception {
        run(VIDEO, "rtc grant", "rtc press Turn camera off", "rtc press Switch camera");
        List<String> events = events("muted");
        assertTrue(events.toString(), events.contains("localVideoChanged:true"));
        assertTrue(events.contains("cameraSwitched"));
    }

    @Test
    public void deniedPermissionFailsTheCall() throws Exception {
        // Denying permission fails the call with an error message instead of joining.
        run(VIDEO, "rtc deny");
        assertTrue(events("state").contains("callStateChanged:failed"));
        assertTrue(events("message").contains("error:Microphone or camera permission was denied"));
    }

    @Test
    public void endCallFromThePageEndsOnlyForKnownReasons() throws Exception {
        // Only known reasons end the call. "bored" answers false and leaves the call open,
        // callee_reject ends it, and a second callee_reject answers false because no call remains.
        run(VIDEO, "rtc grant", "rtc.RtcModule endCall {\"reason\":\"bored\"}");
        assertEquals("callback RtcModule.endCall {\"reason\":\"bored\",\"success\":false}", host.last());
        run("rtc.RtcModule endCall {\"reason\":\"callee_reject\"}");
        assertTrue(host.output().contains("callback RtcModule.endCall {\"reason\":\"callee_reject\",\"success\":true}"));
        assertEquals("callee_reject", endReason());
        run("rtc.RtcModule endCall {\"reason\":\"callee_reject\"}");
        assertEquals("callback RtcModule.endCall {\"reason\":\"callee_reject\",\"success\":false}", host.last());
    }

    @Test
    public void terminalBroadcastEndsOnlyTheMatchingRoom() throws Exception {
        // A terminal broadcast for another room, r9, leaves the call up. r1 matches the roomId
        // from openCall and ends the call with remote_terminal.
        run(VIDEO, "rtc grant", "rtc terminal r9");
        assertTrue(host.last().contains("\"event\":\"joined\""));
        run("rtc terminal r1");
        assertEquals("remote_terminal", endReason());
    }

    @Test
    public void incomingRingtoneStartsAndStops() throws Exception {
        // Gives every media source a 1000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare and play the ringtone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        run("rtc.RtcModule startIncomingRingtone");
        assertEquals("callback RtcModule.startIncomingRingtone {\"success\":true}", host.last());
        run("rtc.RtcModule stopIncomingRingtone");
        assertEquals("callback RtcModule.stopIncomingRingtone {\"success\":true}", host.last());
    }

    @Test
    public void openCallChecksTheOptions() throws Exception {
        // Each line fails with the listed message: missing appId, blank channel, uid 4294967296
        // (one past 2^32 - 1), fractional uid 1.5, and missing uid.
        run("rtc.RtcModule openCall {\"channel\":\"c\",\"uid\":1}",
                "rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\" \",\"uid\":1}",
                "rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\"c\",\"uid\":4294967296}",
                "rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\"c\",\"uid\":1.5}",
                "rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\"c\"}");
        assertEquals(List.of("error:App ID is required", "error:Channel is required",
                "error:RTC UID must be between 0 and 4294967295",
                "error:RTC UID must be between 0 and 4294967295",
                "error:RTC UID must be an unsigned 32-bit integer"), events("message"));
        run("rtc.RtcModule openCall {\"appId\":\"a\",\"channel\":\"c\",\"uid\":1,\"mode\":\"audio\",\"rotateUplinkLeft90\":true}");
        // Index 5 is the line after the five errors, assuming one line per rejected openCall.
        // Audio mode turns rotateUplinkLeft90 to false even when it is requested.
        assertTrue(host.output().get(5), host.output().get(5).contains("\"mode\":\"audio\",\"rotateUplinkLeft90\":false"));
    }
}
