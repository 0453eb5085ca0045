/*
 * Exposes the plugin's script-callable methods: reporting the RTC SDK version, opening and ending
 * a call on the native page, and playing the incoming-call ringtone. Opening a call stops any
 * ringtone, parses the options, attaches the script callback to the event dispatcher and then
 * starts the page. Ringtone state and the audio route saved before ringing live in static fields
 * shared across module instances, guarded by RINGTONE_LOCK. Starting the ringtone saves and
 * changes the route and stopping it restores the route, so each start needs a later stop or
 * openCall.
 */
package com.ixbemex.yxgplugin.rtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.agora.rtc2.RtcEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class RtcModule extends UniModule {
    private static final String TAG = "RtcModule";
    private static final Object RINGTONE_LOCK = new Object();
    /**
     * Non-null only while ringing, and it turns a second start call into a no-op.
     */
    private static MediaPlayer incomingRingtone;
    private static AudioManager incomingAudioManager;
    /**
     * Audio mode, speakerphone state and, on Android 12 and later, the communication device as
     * they were before ringing. They mean something only while incomingAudioRouteCaptured is true.
     */
    private static int previousAudioMode;
    private static boolean previousSpeakerphoneEnabled;
    private static boolean incomingAudioRouteCaptured;
    /**
     * The activity whose volume keys were switched to the voice-call stream, kept so the keys can
     * be reset.
     */
    private static Activity incomingHostActivity;
    private static AudioDeviceInfo previousCommunicationDevice;

    @UniJSMethod(uiThread = true)
    public void getSdkVersion(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("version", RtcEngine.getSdkVersion());
        callback.invoke(result);
    }

    @UniJSMethod(uiThread = true)
    public void openCall(JSONObject options, UniJSCallback callback) {
        if (callback == null) {
            return;
        }

        try {
            // The ring is stopped first, so it ends even when the options turn out to be invalid.
            stopIncomingRingtoneInternal();
            RtcCallOptions parsed = RtcCallOptions.from(options);
            Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
            if (context == null) {
                throw new IllegalStateException("uni-app context is unavailable");
            }

            Intent intent = new Intent(context, RtcDebugActivity.class);
            parsed.writeTo(intent);
            // Starting an activity from a non-Activity context needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The callback is attached before the opening event is emitted so that script receives
            // it. If startActivity then throws, script sees opening followed by error.
            RtcEventDispatcher.attach(callback);
            JSONObject opening = new JSONObject();
            opening.put("channel", parsed.channel);
            opening.put("mode", parsed.videoEnabled ? "video" : "audio");
            opening.put("rotateUplinkLeft90", parsed.rotateUplinkLeft90);
            RtcEventDispatcher.emit("opening", opening);
            context.startActivity(intent);
        } catch (Exception error) {
            RtcEventDispatcher.detach();
            JSONObject payload = new JSONObject();
            payload.put("event", "error");
            JSONObject data = new JSONObject();
            data.put("message", error.getMessage());
            payload.put("data", data);
            callback.invoke(payload);
        }
    }

    @UniJSMethod(uiThread = true)
    public void endCall(JSONObject options, UniJSCallback callback) {
        // Only callee_reject and remote_terminal are forwarded. For any other reason,
        // endActiveCall is never called and success is false.
        String reason = options == null ? "" : options.getString("reason");
        boolean requested = ("callee_reject".equals(reason) || "remote_terminal".equals(reason))
                && RtcDebugActivity.endActiveCall(reason);
        if (!requested) {
            Log.w(TAG, "Unable to end active RTC call, reason=" + reason);
        } else {
            Log.i(TAG, "Active RTC call end requested, reason=" + reason);
        }
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("success", requested);
            result.put("reason", reason);
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startIncomingRingtone(UniJSCallback callback) {
        boolean started = false;
        try {
            synchronized (RINGTONE_LOCK) {
                // When a ringtone is already playing, nothing is captured again and started is
                // true, so repeated calls keep the first saved route.
                if (incomingRingtone == null) {
                    Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
                    if (context == null) {
                        throw new IllegalStateException("uni-app context is unavailable");
                    }
                    if (context instanceof Activity) {
                        incomingHostActivity = (Activity) context;
                        // Hardware volume keys control the voice-call stream while ringing.
                        incomingHostActivity.setVolumeControlStream(
                                AudioManager.STREAM_VOICE_CALL);
                    }
                    incomingAudioManager = (AudioManager) context
                            .getApplicationContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (incomingAudioManager == null) {
                        throw new IllegalStateException("Android audio service is unavailable");
                    }
                    // The route is marked as captured before it is changed, so if any later step
                    // throws, the catch below restores it.
                    previousAudioMode = incomingAudioManager.getMode();
                    previousSpeakerphoneEnabled = incomingAudioManager.isSpeakerphoneOn();
                    incomingAudioRouteCaptured = true;

                    // Ring in communication mode, routed to the loudspeaker.
                    incomingAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    forceIncomingRingtoneToSpeakerInternal();
                    incomingRingtone = RtcRingtonePlayer.startLooping(
                            context, AudioManager.STREAM_VOICE_CALL);
                    Log.i(TAG, "Incoming MP3 ringtone started on voice-call stream");
                }
                started = incomingRingtone != null;
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to start incoming ringtone", error);
            stopIncomingRingtoneInternal();
        }
        invokeRingtoneResult(callback, started);
    }

    @UniJSMethod(uiThread = true)
    public void stopIncomingRingtone(UniJSCallback callback) {
        // Reports success even when nothing was ringing.
        stopIncomingRingtoneInternal();
        invokeRingtoneResult(callback, true);
    }

    private static void stopIncomingRingtoneInternal() {
        synchronized (RINGTONE_LOCK) {
            if (incomingRingtone != null) {
                RtcRingtonePlayer.stop(incomingRingtone);
                incomingRingtone = null;
                Log.i(TAG, "Incoming MP3 ringtone stopped");
            }
            // Restoring runs even when no player exists, because a failed start may have captured
            // the route without creating one.
            restoreIncomingAudioRouteInternal();
        }
    }

    private static void restoreIncomingAudioRouteInternal() {
        // Without a captured route, only the volume-control stream is reset, since the host
        // activity can be set before the audio service lookup fails.
        if (!incomingAudioRouteCaptured || incomingAudioManager == null) {
            restoreIncomingVolumeControlStreamInternal();
            return;
        }

        try {
            // The communication device is restored first, then speakerphone and mode. A saved
            // device of null means the device is cleared rather than set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (previousCommunicationDevice != null) {
                    incomingAudioManager.setCommunicationDevice(
                            previousCommunicationDevice);
                } else {
                    incomingAudioManager.clearCommunicationDevice();
                }
            }
            incomingAudioManager.setSpeakerphoneOn(previousSpeakerphoneEnabled);
            incomingAudioManager.setMode(previousAudioMode);
        } catch (RuntimeException error) {
            // Restoring the previous audio route is best effort.
        } finally {
            restoreIncomingVolumeControlStreamInternal();
            incomingAudioRouteCaptured = false;
            previousCommunicationDevice = null;
            incomingAudioManager = null;
        }
    }

    private static void restoreIncomingVolumeControlStreamInternal() {
        if (incomingHostActivity == null) {
            return;
        }
        try {
            incomingHostActivity.setVolumeControlStream(
                    AudioManager.USE_DEFAULT_STREAM_TYPE);
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to restore the volume-control stream", error);
        } finally {
            incomingHostActivity = null;
        }
    }

    private static void forceIncomingRingtoneToSpeakerInternal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The device in use is saved before switching so that
            // restoreIncomingAudioRouteInternal can return to it.
            previousCommunicationDevice = incomingAudioManager
                    .getCommunicationDevice();
            for (AudioDeviceInfo device :
                    incomingAudioManager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    if (incomingAudioManager.setCommunicationDevice(device)) {
                        return;
                    }
                    // Only the first built-in speaker found is tried. If selecting it fails,
                    // control falls through to the speakerphone fallback.
                    break;
                }
            }
        }

        // Fallback for older Android versions, or when no built-in speaker could be selected.
        incomingAudioManager.setSpeakerphoneOn(true);
    }

    private static void invokeRingtoneResult(UniJSCallback callback, boolean started) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("success", started);
        callback.invoke(result);
    }
}
