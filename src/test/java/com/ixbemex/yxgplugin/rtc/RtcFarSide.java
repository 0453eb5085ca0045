package com.ixbemex.yxgplugin.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.shadows.ShadowActivity;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The far side of a call for the start example's "rtc" verb: another device's RTC engine in the
 * same media cloud, joining or leaving the call's channel, plus the user answering the call
 * screen's permission prompt and the app's server ending a room.
 */
public final class RtcFarSide {
    private static final Map<String, RtcEngine> ENGINES = new HashMap<>();

    private RtcFarSide() {
    }

    /** "join CHANNEL UID", "leave CHANNEL", "grant" / "deny" (on the call screen), "terminal ROOM [REASON]",
     *  "press DESCRIPTION" (the user taps the call screen's button with that content description). */
    public static boolean play(Context app, Activity front, String rest) throws Exception {
        String[] words = rest.split("\\s+");
        switch (words[0]) {
            case "join": {
                RtcEngineConfig config = new RtcEngineConfig();
                config.mContext = app;
                config.mAppId = "far-side";
                config.mEventHandler = new IRtcEngineEventHandler() { };
                RtcEngine engine = RtcEngine.create(config);
                ENGINES.put(words[1], engine);
                return engine.joinChannel("", words[1], Integer.parseInt(words[2]), null) == 0;
            }
            case "leave":
                ENGINES.remove(words[1]).leaveChannel();
                RtcEngine.destroy();
                return true;
            case "grant":
            case "deny": {
                ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                if (words[0].equals("grant")) {
                    shadowOf(front.getApplication()).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, -1);
                }
                front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                return true;
            }
            case "press": {
                ArrayList<View> found = new ArrayList<>();
                front.getWindow().getDecorView().findViewsWithText(found, rest.substring(6),
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                return found.get(0).performClick();
            }
            case "terminal":
                app.sendBroadcast(new Intent("com.ixbemex.yxgplugin.rtc.END_ROOM")
                        .setPackage(app.getPackageName())
                        .putExtra("roomId", words[1])
                        .putExtra("reason", words.length > 2 ? words[2] : null));
                return true;
            default:
                return false;
        }
    }
}
