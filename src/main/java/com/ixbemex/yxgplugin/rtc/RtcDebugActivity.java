/*
 * Runs an RTC audio or video call screen configured by Intent extras. It reads the options, asks
 * for microphone and camera permissions, then creates, configures and joins the RTC engine, whose
 * callbacks are posted onto the UI thread. One CallState machine in transitionCallState drives the
 * overlay, outgoing ringtone, audio focus, volume stream and Handler-posted timeouts; ENDED and
 * FAILED are terminal. Progress is reported through emit as JSON detail objects. A static weak
 * reference and a session ID in SharedPreferences let outside code end the current call, and stop
 * an older instance from clearing state written by a newer one; onDestroy releases everything.
 */
package com.ixbemex.yxgplugin.rtc;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Native RTC call screen.
 */
public class RtcDebugActivity extends Activity {
    private static final String TAG = "RtcDebugActivity";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 2207;
    /**
     * How long the error overlay stays up before terminalExit ends the call, for failures whose
     * reason does not end in "_timeout".
     */
    private static final long TERMINAL_ERROR_DISPLAY_MS = 900L;
    /**
     * Longer display time used by terminateCallAfterTimeout and by any terminateCallWithError
     * reason ending in "_timeout", so the timeout message can be read.
     */
    private static final long TIMEOUT_NOTICE_DISPLAY_MS = 1800L;
    /** Outgoing call no-answer timeout: 60 s. */
    private static final long OUTGOING_CALL_TIMEOUT_MS = 60_000L;
    /** Remind the caller that the remote side has not answered yet. */
    private static final long OUTGOING_CALL_REMINDER_MS = 35_000L;

    /** Incoming call: how long to wait for the remote user to join the RTC channel. */
    private static final long INCOMING_REMOTE_JOIN_TIMEOUT_MS = 60_000L;
    /**
     * Grace period after the engine reports CONNECTION_STATE_RECONNECTING; if the state is still
     * RECONNECTING when it fires, the call fails with network_timeout.
     */
    private static final long LOCAL_RECONNECT_TIMEOUT_MS = 20_000L;
    /**
     * Time a peer that dropped from an already connected call has to rejoin before the call fails
     * with remote_network_timeout.
     */
    private static final long REMOTE_DROP_GRACE_MS = 15_000L;
    /**
     * Number of consecutive POOR, or consecutive BAD-or-worse, quality samples needed before
     * network health changes; a sample of another class resets the run.
     */
    private static final int NETWORK_DEGRADED_SAMPLE_THRESHOLD = 3;
    /**
     * Consecutive better-than-POOR samples needed to return to HEALTHY.
     */
    private static final int NETWORK_RECOVERED_SAMPLE_THRESHOLD = 3;
    /**
     * Consecutive local video stats samples showing capture without sending over a degraded uplink
     * before the call is torn down.
     */
    private static final int MEDIA_STALL_SAMPLE_THRESHOLD = 5;
    /** RTC audio profile G.722 for IoT media interop. */
    private static final int AUDIO_PROFILE_IOT_G722 = 6;
    /** Target bitrate for the 240x240 generic JPEG uplink. */
    private static final int IOT_VIDEO_TARGET_BITRATE_KBPS = 1300;
    /**
     * Engine parameter JSON passed to setParameters by configureReceiverApm, first in a chain of
     * four; a negative return from any of them fails the call.
     */
    private static final String RECEIVER_APM_PARAMETER = "{\"che.audio.enable_receiver_apm\":true}";
    /**
     * Applied second in configureReceiverApm.
     */
    private static final String RECEIVER_AEC_REFERENCE_PARAMETER =
            "{\"che.audio.enable_receiver_aec_reference\":true}";
    /**
     * Applied third, before the AI settings below.
     */
    private static final String RECEIVER_TRADITIONAL_3A_PARAMETER =
            "{\"che.audio.config_apply_source\":3,"
                    + "\"che.audio.aec.enable\":true,"
                    + "\"che.audio.ans.enable\":true}";
    /**
     * Applied last in configureReceiverApm; its result decides that method's return value.
     */
    private static final String RECEIVER_AI_3A_PARAMETER =
            "{\"che.audio.sf.enabled\":{\"enable\":true,"
                    + "\"nlpAlgRoute\":1,"
                    + "\"ainlpModelPref\":10,"
                    + "\"nsngAlgRoute\":12,"
                    + "\"ainsModelPref\":10,"
                    + "\"applySource\":3}}";
    /**
     * Applied through setParameters after the encoder configuration, and only for video calls.
     */
    private static final String GENERIC_JPEG_CODEC_PARAMETER =
            "{\"engine.video.codec_type\":\"20\"}";
    /**
     * Preference file and keys recording which instance, process and room own the call; written
     * with commit in onCreate and removed in onDestroy only by the instance whose session ID is
     * still stored.
     */
    private static final String RTC_STATE_PREFS = "yxg_rtc_activity_state";
    private static final String RTC_STATE_SESSION_ID = "active_session_id";
    private static final String RTC_STATE_PROCESS_ID = "active_process_id";
    private static final String RTC_STATE_ROOM_ID = "active_room_id";
    /**
     * Severity codes for setTopStatus; any value other than success or error gets the waiting dot
     * color.
     */
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_WAITING = 2;
    private static final int STATUS_ERROR = 3;

    /**
     * Marks this instance's session in shared preferences so a stale or duplicated Activity does not
     * clear the state written by a newer one.
     */
    private String rtcActivitySessionId = "";

    /**
     * Guards activeCall, which onCreate, onDestroy and the static endActiveCallForRoom all read or
     * replace.
     */
    private static final Object ACTIVE_CALL_LOCK = new Object();
    /**
     * Points at the most recently created instance. Being weak, it does not keep a destroyed
     * Activity reachable, and onDestroy clears it only if it still points at itself.
     */
    private static WeakReference<RtcDebugActivity> activeCall = new WeakReference<>(null);

    /**
     * Call lifecycle states changed only through transitionCallState; ENDED accepts no further
     * state, and FAILED accepts only ENDED.
     */
    private enum CallState {
        PREPARING,
        CONNECTING,
        WAITING_REMOTE,
        CONNECTED,
        RECONNECTING,
        ENDED,
        FAILED,
    }

    /**
     * Smoothed link health from onNetworkQuality samples; it moves only after a run of same-class
     * samples, so one bad report does not change the status bar.
     */
    private enum NetworkHealth {
        HEALTHY,
        POOR,
        SEVERE,
    }

    /**
     * Created once in initializeAndJoinChannel and set to null in releaseEngine, so the null
     * checks in the control handlers stop them once the engine is gone.
     */
    private RtcEngine rtcEngine;
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Caches the focus grant so requestCallAudioFocus can return true without asking again and
     * abandonCallAudioFocus only abandons focus that is held.
     */
    private boolean audioFocusHeld;
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = this::onAudioFocusChanged;
    /**
     * Non-null only while the outgoing waiting tone plays; startOutgoingRingtone uses it to avoid
     * a second player.
     */
    private MediaPlayer outgoingRingtone;
    private FrameLayout rootView;
    private FrameLayout remoteVideoContainer;
    private FrameLayout localVideoContainer;
    private FrameLayout localVideoOffOverlay;
    private LinearLayout controlBar;
    private LinearLayout statusIndicator;
    private View statusDot;
    private TextView statusTextView;
    private Chronometer callDurationView;
    private FrameLayout centerStateOverlay;
    private ProgressBar centerProgress;
    private FrameLayout centerStateAvatar;
    private ImageView centerStateIcon;
    private TextView centerStateTitle;
    private TextView centerStateDetail;
    private ImageButton microphoneButton;
    private ImageButton cameraButton;
    private ImageButton switchCameraButton;
    private ImageButton speakerButton;
    private ImageButton endCallButton;
    private SurfaceView remoteVideoView;
    private SurfaceView localVideoView;
    /**
     * Layout params are kept so applySystemInsets can rewrite their margins and reassign them each
     * time insets arrive.
     */
    private FrameLayout.LayoutParams statusLayoutParams;
    private FrameLayout.LayoutParams localVideoLayoutParams;
    private FrameLayout.LayoutParams controlBarLayoutParams;
    /**
     * Picture-in-picture size in pixels, chosen in buildInterface and also subtracted from the
     * width left for the status text on video calls.
     */
    private int pictureInPictureWidth;
    private int pictureInPictureHeight;
    /**
     * Measured once in buildInterface; applySystemInsets bases the status text width on it.
     */
    private int screenWidthPixels;

    /**
     * Call options filled by readOptions, which runs before anything else in onCreate.
     */
    private String appId;
    private String token;
    private String channel;
    private String roomId;
    /**
     * The 32-bit user ID held in a signed int; values above Integer.MAX_VALUE wrap negative and
     * are widened back with toUnsignedLong when emitted.
     */
    private int uid;
    private boolean videoEnabled;
    /**
     * Selects the incoming path: lock-screen window flags, no outgoing ringtone or no-answer
     * timeout, and the remote-join timeout instead.
     */
    private boolean incomingCall;
    /** When true, the video encoder uses fixed portrait orientation for the uplink. */
    private boolean normalizeUplinkOrientation;
    private boolean microphoneMuted;
    private boolean cameraMuted;
    /** True when an audio-only receiver is routed through Android's loudspeaker. */
    private boolean speakerEnabled;
    /**
     * Set in onJoinChannelSuccess; a CONNECTED connection state is handled only once this is true.
     */
    private boolean joinedChannel;
    /**
     * Makes releaseEngine do its work at most once.
     */
    private boolean engineReleased;
    /**
     * Set first thing in endCall; callbacks and timer handlers return early once it is set, so
     * late events cannot change a closing screen.
     */
    private boolean finishRequested;

    /**
     * Starts null, logged as "none", and becomes PREPARING in buildInterface.
     */
    private CallState callState;
    /**
     * Whether a remote user is in the channel right now: set by onUserJoined, cleared by
     * onUserOffline.
     */
    private boolean remoteUserPresent;
    /**
     * Set on the first CONNECTED transition and never cleared, so it also means the call was
     * connected at least once. That decides between recovering and ending when the peer drops, and
     * it gates the network-health and video-stall checks.
     */
    private boolean callTimerStarted;
    /**
     * SystemClock.elapsedRealtime values bounding the call duration; a stop value of 0 means the
     * timer is running.
     */
    private long callStartedElapsedRealtime;
    private long callStoppedElapsedRealtime;
    /**
     * Each flag mirrors whether its runnable is pending on mainHandler, so the start methods never
     * post twice; the handlers clear their flag when they run.
     */
    private boolean outgoingTimeoutStarted;
    private boolean incomingRemoteJoinTimeoutStarted;
    private boolean localReconnectTimeoutStarted;
    private boolean remoteDropTimeoutStarted;
    /**
     * True while an outgoing call waits after the local join callback; reported as waitingSource
     * and cleared on CONNECTED.
     */
    private boolean usingRtcWaitingFallback;
    /**
     * Set by every failure or end path; reported in the closed event and reused by
     * handleTerminalExit as the endCall reason.
     */
    private String endReason = "unknown";
    private Toast outgoingCallReminderToast;

    /**
     * Timeouts and the delayed exit are posted here on the main looper, so they run on the same
     * thread as the runOnUiThread callbacks. Each runnable is a fixed field, so removeCallbacks
     * cancels exactly that task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable outgoingCallReminder = this::handleOutgoingCallReminder;
    private final Runnable outgoingCallTimeout = this::handleOutgoingCallTimeout;
    private final Runnable incomingRemoteJoinTimeout = this::handleIncomingRemoteJoinTimeout;
    private final Runnable localReconnectTimeout = this::handleLocalReconnectTimeout;
    private final Runnable remoteDropTimeout = this::handleRemoteDropTimeout;
    private final Runnable terminalExit = this::handleTerminalExit;

    /**
     * Current smoothed health plus the run lengths of healthy, poor and severe samples;
     * evaluateNetworkQuality resets the other two counters whenever one grows.
     */
    private NetworkHealth networkHealth = NetworkHealth.HEALTHY;
    private int healthyNetworkSamples;
    private int poorNetworkSamples;
    private int severeNetworkSamples;

    /**
     * Last raw qualities from onNetworkQuality, kept even before the call connects; the video
     * stall check and the mediaTransportFailed detail read them.
     */
    private int lastTxQuality = Constants.QUALITY_UNKNOWN;
    private int lastRxQuality = Constants.QUALITY_UNKNOWN;
    /**
     * Length of the current run of stalled local video samples.
     */
    private int stalledVideoSamples;

    /**
     * Engine callbacks can arrive off the UI thread; handlers that change call state or views do
     * so inside runOnUiThread, and most drop the event there if finishRequested is already set.
     */
    private final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            runOnUiThread(() -> {
                if (finishRequested) {
                    return;
                }
                // Joining marks the local side ready and turns the media controls on, even while
                // the peer is still absent.
                joinedChannel = true;
                setMediaControlsEnabled(true);
                // If onUserJoined already ran before this callback, the call goes straight to
                // CONNECTED; otherwise it waits, and entering WAITING_REMOTE starts the ringtone
                // and timeout for outgoing calls or the remote-join timeout for incoming ones.
                if (remoteUserPresent) {
                    transitionCallState(CallState.CONNECTED, "remote_already_present");
                } else {
                    // RTC joined locally but the remote peer may not have signaling-joined yet.
                    // Keep media route active but wait for onUserJoined before timing the call.
                    usingRtcWaitingFallback = !incomingCall;
                    transitionCallState(CallState.WAITING_REMOTE,
                            incomingCall ? "incoming_waiting_remote" : "rtc_local_join_fallback");
                }
                // toUnsignedLong shows IDs above Integer.MAX_VALUE as positive numbers in the
                // event.
                emit("joined", detail("channel", channel, "uid",
                        Integer.toUnsignedLong(uid)));
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            runOnUiThread(() -> {
                if (finishRequested) {
                    return;
                }
                // Presence is set first so startRemoteDropTimeout will not schedule, and a later
                // onJoinChannelSuccess goes straight to CONNECTED.
                remoteUserPresent = true;
                // A peer that rejoins inside the 15 s grace cancels the pending
                // remote_network_timeout.
                cancelRemoteDropTimeout();
                if (videoEnabled) {
                    // Each join replaces any existing remote surface with one bound to this uid.
                    setupRemoteVideo(uid);
                }
                // When already CONNECTED this transition is ignored as a repeat; on a rejoin from
                // RECONNECTING the timer resumes with its original base.
                transitionCallState(CallState.CONNECTED, "remote_joined");
                emit("remoteJoined", detail("uid", Integer.toUnsignedLong(uid),
                        "elapsed", elapsed));
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(() -> {
                if (finishRequested) {
                    return;
                }
                remoteUserPresent = false;
                // The remote surface is dropped at once, even if the peer may come back;
                // onUserJoined will create a new one.
                removeRemoteVideo();
                // Only a network drop after the call had connected counts as recoverable. Example:
                // reason USER_OFFLINE_DROPPED with callTimerStarted true gives RECONNECTING plus
                // the 15 s grace, while the same reason before the first CONNECTED, or a normal
                // quit, ends the call with remote_left.
                boolean remoteNetworkDropped = reason == Constants.USER_OFFLINE_DROPPED
                        && callTimerStarted;
                // The duration is read before stopCallTimer runs, so a running timer is measured
                // up to now.
                emit("remoteOffline", detail("uid", Integer.toUnsignedLong(uid),
                        "reason", reason,
                        "recovering", remoteNetworkDropped,
                        "durationSeconds", getCallDurationSeconds()));
                if (remoteNetworkDropped) {
                    transitionCallState(CallState.RECONNECTING, "remote_network_dropped");
                    startRemoteDropTimeout();
                } else {
                    // The timer is stopped before endCall so the recorded stop time is when the
                    // peer left; endCall then moves to ENDED and finishes the Activity.
                    cancelRemoteDropTimeout();
                    stopCallTimer(true);
                    setTopStatus(R.string.yxg_rtc_status_remote_left, STATUS_WAITING);
                    showRemoteOfflineState();
                    endCall("remote_left", false);
                }
            });
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            runOnUiThread(() -> {
                if (finishRequested) {
                    return;
                }
                // FAILED ends the call after the short error display, and RECONNECTING starts the
                // 20 s local timeout. CONNECTED is acted on only after the local join succeeded,
                // so an early CONNECTED before onJoinChannelSuccess falls through to the emit
                // alone.
                if (state == Constants.CONNECTION_STATE_FAILED) {
                    terminateCallWithError("connection_failed", getString(R.string.yxg_rtc_error_connection),
                            "networkFailure",
                            detail("state", state, "reason", reason));
                } else if (state == Constants.CONNECTION_STATE_RECONNECTING) {
                    transitionCallState(CallState.RECONNECTING, "rtc_reconnecting");
                    startLocalReconnectTimeout();
                } else if (state == Constants.CONNECTION_STATE_CONNECTED && joinedChannel) {
                    cancelLocalReconnectTimeout();
                    setMediaControlsEnabled(true);
                    // After a local reconnect the state follows what is known of the peer: present
                    // gives CONNECTED; absent after the call had connected means waiting for its
                    // rejoin under the remote grace timer; absent before any connection returns to
                    // waiting.
                    if (remoteUserPresent) {
                        transitionCallState(CallState.CONNECTED, "rtc_reconnected");
                    } else if (callTimerStarted) {
                        transitionCallState(CallState.RECONNECTING, "waiting_remote_rejoin");
                        startRemoteDropTimeout();
                    } else {
                        transitionCallState(CallState.WAITING_REMOTE,
                                incomingCall ? "incoming_reconnected"
                                        : "rtc_local_join_fallback_reconnected");
                    }
                }
                // Emitted for every connection state, including those not handled above.
                emit("connectionStateChanged", detail("state", state, "reason", reason));
            });
        }

        @Override
        public void onAudioRouteChanged(int routing) {
            runOnUiThread(() -> {
                // Both speakerphone and loudspeaker routes count as speaker on. This handler has
                // no finishRequested check, and it only changes a button on audio calls, because
                // updateSpeakerButton returns when there is no speaker button.
                speakerEnabled = routing == Constants.AUDIO_ROUTE_SPEAKERPHONE
                        || routing == Constants.AUDIO_ROUTE_LOUDSPEAKER;
                updateSpeakerButton();
                emit("audioRouteChanged", detail("route", routing,
                        "speakerEnabled", speakerEnabled));
            });
        }

        @Override
        public void onError(int err) {
            runOnUiThread(() -> {
                if (finishRequested) {
                    return;
                }
                // An SDK error shows the error overlay and disables media controls but schedules
                // no terminalExit, so the screen remains until the user hangs up or the Activity
                // is destroyed.
                String sdkMessage = RtcEngine.getErrorDescription(err);
                failCall("sdk_error", getString(R.string.yxg_rtc_error_sdk, err));
                emit("error", detail("code", err, "message", sdkMessage));
            });
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            // Reports for uid 0 or for the local uid are treated as the local user's; reports for
            // other users are dropped before logging.
            if (uid != 0 && uid != RtcDebugActivity.this.uid) {
                return;
            }
            Log.d(TAG, "local network quality: tx=" + txQuality
                    + ", rx=" + rxQuality);
            runOnUiThread(() -> evaluateNetworkQuality(txQuality, rxQuality));
        }

        @Override
        public void onLocalAudioStats(LocalAudioStats stats) {
            Log.d(TAG, "local audio stats: sampleRate=" + stats.sentSampleRate
                    + "Hz, bitrate=" + stats.sentBitrate
                    + "kbps, packetLoss=" + stats.txPacketLossRate
                    + "%, channels=" + stats.numChannels);
        }

        @Override
        public void onLocalVideoStats(Constants.VideoSourceType sourceType, LocalVideoStats stats) {
            Log.d(TAG, "local video stats: capture=" + stats.captureFrameRate
                    + "fps, encoder=" + stats.encoderOutputFrameRate
                    + "fps, sent=" + stats.sentFrameRate
                    + "fps, size=" + stats.encodedFrameWidth + "x" + stats.encodedFrameHeight
                    + ", bitrate=" + stats.sentBitrate
                    + "kbps, target=" + stats.targetFrameRate + "fps/" + stats.targetBitrate
                    + "kbps, packetLoss=" + stats.txPacketLossRate
                    + "%, adapt=" + stats.qualityAdaptIndication);
            // Only these four ints are captured by the lambda that runs the stall check on the UI
            // thread.
            int captureFrameRate = stats.captureFrameRate;
            int sentFrameRate = stats.sentFrameRate;
            int sentBitrate = stats.sentBitrate;
            int packetLossRate = stats.txPacketLossRate;
            runOnUiThread(() -> evaluateLocalVideoTransport(captureFrameRate, sentFrameRate,
                    sentBitrate, packetLossRate));
        }

        @Override
        public void onRemoteAudioStats(RemoteAudioStats stats) {
            Log.d(TAG, "remote audio stats: bitrate=" + stats.receivedBitrate
                    + "kbps, loss=" + stats.audioLossRate
                    + "%, frozen=" + stats.frozenRate
                    + "%, delay=" + stats.networkTransportDelay + "ms");
        }

        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            Log.d(TAG, "remote video stats: decoder=" + stats.decoderOutputFrameRate
                    + "fps, renderer=" + stats.rendererOutputFrameRate
                    + "fps, size=" + stats.width + "x" + stats.height
                    + ", bitrate=" + stats.receivedBitrate
                    + "kbps, packetLoss=" + stats.packetLossRate
                    + "%, frozen=" + stats.frozenRate + "%");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readOptions must run first: roomId is saved below, incomingCall shapes configureWindow
        // and videoEnabled shapes buildInterface.
        readOptions();
        // Each instance gets a fresh random ID; commit writes synchronously, and a null roomId is
        // stored as an empty string.
        rtcActivitySessionId = UUID.randomUUID().toString();
        getSharedPreferences(RTC_STATE_PREFS, MODE_PRIVATE)
                .edit()
                .putString(RTC_STATE_SESSION_ID, rtcActivitySessionId)
                .putInt(RTC_STATE_PROCESS_ID, android.os.Process.myPid())
                .putString(RTC_STATE_ROOM_ID, roomId == null ? "" : roomId)
                .commit();
        // The newest instance always replaces the static reference, so external end signals reach
        // it.
        synchronized (ACTIVE_CALL_LOCK) {
            activeCall = new WeakReference<>(this);
        }
        // The window and views are built before the config check so a missing-config failure can
        // still show the error overlay.
        configureWindow();
        buildInterface();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // A null or blank appId or channel fails at once, with no permission prompt and no engine.
        if (appId == null || appId.trim().isEmpty() || channel == null || channel.trim().isEmpty()) {
            failCall("missing_config", getString(R.string.yxg_rtc_error_missing_config));
            emit("error", detail("message", getString(R.string.yxg_rtc_error_missing_config)));
            return;
        }

        Log.i(TAG, "[RTC_CALL][ACTIVITY_READY] incoming=" + incomingCall
                + ", mode=" + (videoEnabled ? "video" : "audio"));
        emit("activityReady", detail("incoming", incomingCall,
                "mode", videoEnabled ? "video" : "audio"));
        // Continues either directly into initializeAndJoinChannel or through the permission dialog
        // and onRequestPermissionsResult.
        requestCallPermissions();
    }

    private void configureWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Incoming calls may show over the lock screen and turn the display on; API 27 and later
        // use the Activity methods, older versions the window flags.
        if (incomingCall) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(color(R.color.yxg_rtc_surface));
        // Content is laid out behind the status and navigation bars; applySystemInsets then pushes
        // the status row, preview and controls back inside the visible area.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Short-edge cutout mode lets content reach into display cutouts, whose safe insets
        // installWindowInsets then folds in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        // On API 29 and later this keeps the navigation bar at the color set above without a
        // system contrast scrim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
    }

    private void readOptions() {
        appId = getIntent().getStringExtra("rtc_app_id");
        token = getIntent().getStringExtra("rtc_token");
        channel = getIntent().getStringExtra("rtc_channel");
        roomId = getIntent().getStringExtra("rtc_room_id");
        // The long extra is masked to 32 bits and cast, so an unsigned ID survives the round trip.
        // Example: 3000000000 becomes the int -1294967296 here and is emitted again as 3000000000.
        uid = (int) (getIntent().getLongExtra("rtc_uid", 0L) & 0xffffffffL);
        // Video defaults to on and the call to outgoing when the extras are absent.
        videoEnabled = getIntent().getBooleanExtra("rtc_video_enabled", true);
        incomingCall = getIntent().getBooleanExtra("rtc_incoming_call", false);
        // Read from the rtc_rotate_uplink_left_90 extra and applied in configureIoTMediaInterop as
        // the fixed-portrait encoder mode.
        normalizeUplinkOrientation = getIntent().getBooleanExtra("rtc_rotate_uplink_left_90", false);
    }

    private void buildInterface() {
        // Compact sizing applies when either dimension is small. Example: a 411 x 540 dp screen is
        // compact because 540 < 560, so controls are 52 dp with 8 dp gaps and the preview is 96 x
        // 136 dp.
        boolean compact = getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().screenHeightDp < 560;
        int controlSize = dp(compact ? 52 : 56);
        int controlGap = dp(compact ? 8 : 10);
        int controlBarSideMargin = dp(compact ? 8 : 12);
        pictureInPictureWidth = dp(compact ? 96 : 112);
        pictureInPictureHeight = dp(compact ? 136 : 160);
        screenWidthPixels = getResources().getDisplayMetrics().widthPixels;

        // Children are added in z-order: remote video, center overlay, local preview, status row,
        // then the control bar on top.
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(color(R.color.yxg_rtc_surface));
        rootView.setFitsSystemWindows(false);
        setContentView(rootView);

        remoteVideoContainer = new FrameLayout(this);
        remoteVideoContainer.setBackgroundColor(color(R.color.yxg_rtc_surface_elevated));
        remoteVideoContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        rootView.addView(remoteVideoContainer, matchParent());

        buildCenterState();

        if (videoEnabled) {
            buildLocalPreview();
        }
        buildStatusIndicator();
        buildControlBar(controlSize, controlGap, controlBarSideMargin);
        installWindowInsets();
        // The first transition goes from null to PREPARING and shows the spinner; the media
        // controls stay disabled until initializeAndJoinChannel turns them on.
        transitionCallState(CallState.PREPARING, "activity_created");
        setMediaControlsEnabled(false);
    }

    /**
     * Builds the full-screen overlay shared by the connecting, waiting, audio-call, remote-left
     * and error states; each show method decides which of spinner, avatar icon, title and detail
     * are visible.
     */
    private void buildCenterState() {
        centerStateOverlay = new FrameLayout(this);
        // Neither clickable nor focusable, so it does not take click handling or focus from the
        // views it covers.
        centerStateOverlay.setClickable(false);
        centerStateOverlay.setFocusable(false);
        rootView.addView(centerStateOverlay, matchParent());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams contentParams = wrapContent();
        contentParams.gravity = Gravity.CENTER;
        centerStateOverlay.addView(content, contentParams);

        centerProgress = new ProgressBar(this);
        centerProgress.setIndeterminate(true);
        centerProgress.setIndeterminateTintList(ColorStateList.valueOf(color(R.color.yxg_rtc_icon)));
        content.addView(centerProgress, new LinearLayout.LayoutParams(dp(32), dp(32)));

        centerStateAvatar = new FrameLayout(this);
        centerStateAvatar.setBackgroundResource(R.drawable.yxg_rtc_bg_avatar);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(96), dp(96));
        content.addView(centerStateAvatar, avatarParams);
        centerStateIcon = new ImageView(this);
        centerStateIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        centerStateIcon.setColorFilter(color(R.color.yxg_rtc_icon));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(40), dp(40));
        iconParams.gravity = Gravity.CENTER;
        centerStateAvatar.addView(centerStateIcon, iconParams);

        centerStateTitle = new TextView(this);
        centerStateTitle.setGravity(Gravity.CENTER);
        centerStateTitle.setTextColor(color(R.color.yxg_rtc_text_primary));
        centerStateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        centerStateTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The title may wrap to three lines, while the detail below is cut to two lines with an
        // ellipsis.
        centerStateTitle.setMaxLines(3);
        centerStateTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(20);
        titleParams.leftMargin = dp(24);
        titleParams.rightMargin = dp(24);
        content.addView(centerStateTitle, titleParams);

        centerStateDetail = new TextView(this);
        centerStateDetail.setGravity(Gravity.CENTER);
        centerStateDetail.setTextColor(color(R.color.yxg_rtc_text_secondary));
        centerStateDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        centerStateDetail.setMaxLines(2);
        centerStateDetail.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(8);
        detailParams.leftMargin = dp(32);
        detailParams.rightMargin = dp(32);
        content.addView(centerStateDetail, detailParams);
    }

    /**
     * Top-end picture-in-picture container built only for video calls, so localVideoContainer
     * stays null on audio calls and setupLocalVideo returns early there.
     */
    private void buildLocalPreview() {
        localVideoContainer = new FrameLayout(this);
        localVideoContainer.setBackgroundResource(R.drawable.yxg_rtc_bg_pip);
        localVideoContainer.setPadding(dp(1), dp(1), dp(1), dp(1));
        localVideoContainer.setContentDescription(getString(R.string.yxg_rtc_cd_local_preview));
        localVideoContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        localVideoLayoutParams = new FrameLayout.LayoutParams(pictureInPictureWidth, pictureInPictureHeight);
        localVideoLayoutParams.gravity = Gravity.TOP | Gravity.END;
        rootView.addView(localVideoContainer, localVideoLayoutParams);

        // The camera-off overlay is added first; setupLocalVideo later inserts the surface at
        // index 0, keeping this overlay drawn above it.
        localVideoOffOverlay = new FrameLayout(this);
        localVideoOffOverlay.setBackgroundResource(R.drawable.yxg_rtc_bg_local_video_off);
        localVideoOffOverlay.setVisibility(View.GONE);
        localVideoContainer.addView(localVideoOffOverlay, matchParent());
        ImageView cameraOffIcon = new ImageView(this);
        cameraOffIcon.setImageResource(R.drawable.yxg_rtc_ic_camera_off);
        cameraOffIcon.setColorFilter(color(R.color.yxg_rtc_icon));
        cameraOffIcon.setContentDescription(getString(R.string.yxg_rtc_local_video_off));
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(32), dp(32));
        iconParams.gravity = Gravity.CENTER;
        localVideoOffOverlay.addView(cameraOffIcon, iconParams);
    }

    /**
     * Builds the top status row: a colored dot from setTopStatus, the status text and the call
     * timer.
     */
    private void buildStatusIndicator() {
        statusIndicator = new LinearLayout(this);
        statusIndicator.setOrientation(LinearLayout.HORIZONTAL);
        statusIndicator.setGravity(Gravity.CENTER_VERTICAL);
        statusIndicator.setMinimumHeight(dp(40));
        statusIndicator.setPadding(dp(12), dp(8), dp(14), dp(8));
        statusIndicator.setBackgroundResource(R.drawable.yxg_rtc_bg_status);
        statusIndicator.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        statusDot = new View(this);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
        dotParams.rightMargin = dp(8);
        statusIndicator.addView(statusDot, dotParams);

        statusTextView = new TextView(this);
        statusTextView.setTextColor(color(R.color.yxg_rtc_text_primary));
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        statusTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        statusTextView.setSingleLine(true);
        statusTextView.setEllipsize(TextUtils.TruncateAt.END);
        statusIndicator.addView(statusTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Hidden until startCallTimer shows it and hidden again by stopCallTimer(true).
        callDurationView = new Chronometer(this);
        callDurationView.setTextColor(color(R.color.yxg_rtc_text_secondary));
        callDurationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        callDurationView.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        callDurationView.setSingleLine(true);
        callDurationView.setVisibility(View.GONE);
        callDurationView.setContentDescription(getString(R.string.yxg_rtc_cd_call_duration));
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        timerParams.leftMargin = dp(8);
        statusIndicator.addView(callDurationView, timerParams);

        statusLayoutParams = wrapContent();
        statusLayoutParams.gravity = Gravity.TOP | Gravity.START;
        rootView.addView(statusIndicator, statusLayoutParams);
    }

    /**
     * Microphone and end-call buttons are always created; video calls add camera and switch-camera
     * buttons, audio calls a speaker button instead, so the fields of the other mode stay null.
     */
    private void buildControlBar(int controlSize, int controlGap, int horizontalInset) {
        controlBar = new LinearLayout(this);
        controlBar.setOrientation(LinearLayout.HORIZONTAL);
        controlBar.setGravity(Gravity.CENTER);
        controlBar.setPadding(horizontalInset, dp(8), horizontalInset, dp(8));
        controlBar.setBackgroundResource(R.drawable.yxg_rtc_bg_toolbar);

        microphoneButton = addIconControl(controlBar, controlSize, controlGap,
                R.drawable.yxg_rtc_ic_mic, R.string.yxg_rtc_cd_mute_microphone,
                R.drawable.yxg_rtc_bg_control, view -> toggleMicrophone());
        if (videoEnabled) {
            cameraButton = addIconControl(controlBar, controlSize, controlGap,
                    R.drawable.yxg_rtc_ic_camera, R.string.yxg_rtc_cd_disable_camera,
                    R.drawable.yxg_rtc_bg_control, view -> toggleCamera());
            switchCameraButton = addIconControl(controlBar, controlSize, controlGap,
                    R.drawable.yxg_rtc_ic_switch_camera, R.string.yxg_rtc_cd_switch_camera,
                    R.drawable.yxg_rtc_bg_control, view -> switchCamera());
        } else {
            speakerButton = addIconControl(controlBar, controlSize, controlGap,
                    R.drawable.yxg_rtc_ic_speaker, R.string.yxg_rtc_cd_enable_speaker,
                    R.drawable.yxg_rtc_bg_control, view -> toggleSpeakerphone());
        }
        endCallButton = addIconControl(controlBar, controlSize, controlGap,
                R.drawable.yxg_rtc_ic_end_call, R.string.yxg_rtc_cd_end_call,
                R.drawable.yxg_rtc_bg_end_call, view -> endCall("local_hangup", true));

        controlBarLayoutParams = wrapContent();
        controlBarLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        rootView.addView(controlBar, controlBarLayoutParams);
    }

    /**
     * Creates one square icon button and appends it to the bar with the given size, spacing, icon,
     * description and click action.
     */
    private ImageButton addIconControl(LinearLayout parent, int size, int spacing,
                                       int iconRes, int contentDescriptionRes, int backgroundRes,
                                       View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(iconRes);
        button.setColorFilter(color(R.color.yxg_rtc_icon));
        button.setBackgroundResource(backgroundRes);
        button.setContentDescription(getString(contentDescriptionRes));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Keeps the drawn icon near 24 dp. Example: a 56 dp button gets (56 - 24) / 2 = 16 dp
        // padding, a 52 dp one 14 dp; the 12 dp floor applies only to buttons under 48 dp.
        int padding = Math.max(dp(12), (size - dp(24)) / 2);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        button.setSoundEffectsEnabled(true);
        button.setHapticFeedbackEnabled(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // Half the gap on each side puts a full gap between neighbours.
        params.leftMargin = spacing / 2;
        params.rightMargin = spacing / 2;
        parent.addView(button, params);
        return button;
    }

    private void installWindowInsets() {
        rootView.setOnApplyWindowInsetsListener((view, insets) -> {
            // Each side takes the larger of the system bar inset and the cutout safe inset.
            // Example: a 24 px status bar with a 40 px cutout gives top = 40.
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                }
            }
            applySystemInsets(left, top, right, bottom);
            // The insets are returned unconsumed, so they still reach child views.
            return insets;
        });
        // Posted so the first inset pass runs once the root is attached, even before any system
        // change.
        rootView.post(rootView::requestApplyInsets);
    }

    private void applySystemInsets(int left, int top, int right, int bottom) {
        statusLayoutParams.setMargins(dp(16) + left, dp(12) + top, dp(16) + right, 0);
        statusIndicator.setLayoutParams(statusLayoutParams);

        // Width left for the status text. Example at density 1 with a 360 px screen, no insets,
        // video on: 360 - 44 - 112 = 204, minus 42 gives a 162 px max width; the result never
        // drops below 72 dp.
        int availableStatusWidth = screenWidthPixels - left - right - dp(44);
        if (videoEnabled) {
            availableStatusWidth -= pictureInPictureWidth;
        }
        statusTextView.setMaxWidth(Math.max(dp(72), availableStatusWidth - dp(42)));

        // The preview margins only apply on video calls, where the container exists.
        if (videoEnabled && localVideoLayoutParams != null) {
            localVideoLayoutParams.setMargins(dp(16) + left, dp(16) + top, dp(16) + right, 0);
            localVideoContainer.setLayoutParams(localVideoLayoutParams);
        }

        controlBarLayoutParams.setMargins(dp(12) + left, 0, dp(12) + right, dp(16) + bottom);
        controlBar.setLayoutParams(controlBarLayoutParams);
        // Extra top and bottom padding keeps the overlay text clear of the status row and the
        // control bar.
        centerStateOverlay.setPadding(left + dp(24), top + dp(72), right + dp(24), bottom + dp(96));
    }

    /**
     * Microphone permission is always needed, and the camera only for video calls; if nothing is
     * missing the engine starts right away.
     */
    private void requestCallPermissions() {
        List<String> required = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.RECORD_AUDIO);
        }
        if (videoEnabled && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            required.add(Manifest.permission.CAMERA);
        }
        if (required.isEmpty()) {
            initializeAndJoinChannel();
        } else {
            requestPermissions(required.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result, as when the request is cancelled, counts as denied; otherwise every
        // entry must be granted.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted = allGranted
                    && result == PackageManager.PERMISSION_GRANTED;
        }
        if (!allGranted) {
            failCall("permission_denied", getString(R.string.yxg_rtc_error_permission));
            emit("error", detail("message", getString(R.string.yxg_rtc_error_permission)));
            return;
        }
        initializeAndJoinChannel();
    }

    private void initializeAndJoinChannel() {
        // Makes start-up run at most once, even if both the direct path and a permission result
        // arrive.
        if (rtcEngine != null) {
            return;
        }
        // For outgoing calls CONNECTING already schedules the 35 s reminder and 60 s timeout, so
        // engine creation and joining count toward them.
        transitionCallState(CallState.CONNECTING, "joining_rtc");
        // Focus is asked for before the engine exists; a refusal does not stop the call.
        requestCallAudioFocus();
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = getApplicationContext();
            config.mAppId = appId;
            config.mEventHandler = eventHandler;
            rtcEngine = RtcEngine.create(config);
        } catch (Exception exception) {
            Log.e(TAG, "RTC initialization failed", exception);
            failCall("initialization_failed", getString(R.string.yxg_rtc_error_initialization));
            emit("error", detail("message", exception.getMessage()));
            return;
        }
        if (rtcEngine == null) {
            Log.e(TAG, "RTC initialization failed: RtcEngine.create returned null");
            failCall("initialization_failed", getString(R.string.yxg_rtc_error_initialization));
            emit("error", detail("message", "RtcEngine.create returned null"));
            return;
        }
        // Receiver audio processing is set up before enableAudio; a failure stops here, leaving
        // the created engine for releaseEngine in onDestroy.
        if (!configureReceiverApm()) {
            return;
        }

        rtcEngine.enableAudio();
        microphoneMuted = false;
        // Video calls default to the speaker and audio calls to the earpiece; a refused route is
        // only logged.
        speakerEnabled = videoEnabled;
        int audioRouteCode = rtcEngine.setDefaultAudioRoutetoSpeakerphone(speakerEnabled);
        if (audioRouteCode < 0) {
            Log.w(TAG, "Unable to set the default audio route, code=" + audioRouteCode);
        }
        updateSpeakerButton();

        if (videoEnabled) {
            rtcEngine.enableVideo();
        } else {
            rtcEngine.disableVideo();
        }
        // Profile and encoder settings are applied after video is enabled and before the local
        // preview starts.
        if (!configureIoTMediaInterop()) {
            return;
        }

        if (videoEnabled) {
            setupLocalVideo();
            rtcEngine.startPreview();
        }
        // Controls are usable before the join result arrives; onJoinChannelSuccess turns them on
        // again.
        setMediaControlsEnabled(true);

        // Both sides publish as broadcasters in a communication channel; camera publishing and
        // video subscription follow videoEnabled.
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        options.publishMicrophoneTrack = true;
        options.publishCameraTrack = videoEnabled;
        options.autoSubscribeAudio = true;
        options.autoSubscribeVideo = videoEnabled;

        // A null token is sent as an empty string. A negative return fails the call and its
        // absolute value is passed to getErrorDescription.
        int result = rtcEngine.joinChannel(token == null ? "" : token, channel, uid, options);
        if (result < 0) {
            String sdkMessage = RtcEngine.getErrorDescription(Math.abs(result));
            failCall("join_failed", getString(R.string.yxg_rtc_error_join, result));
            emit("error", detail("code", result, "message", sdkMessage));
        }
    }

    /**
     * Applies the four receiver parameter strings in order and stops at the first failure, which
     * checkMediaConfigurationResult has already turned into a FAILED state.
     */
    private boolean configureReceiverApm() {
        if (!checkMediaConfigurationResult("receiver APM",
                rtcEngine.setParameters(RECEIVER_APM_PARAMETER))) {
            return false;
        }
        if (!checkMediaConfigurationResult("receiver AEC right-channel reference",
                rtcEngine.setParameters(RECEIVER_AEC_REFERENCE_PARAMETER))) {
            return false;
        }
        if (!checkMediaConfigurationResult("receiver traditional AEC/ANS",
                rtcEngine.setParameters(RECEIVER_TRADITIONAL_3A_PARAMETER))) {
            return false;
        }
        return checkMediaConfigurationResult("receiver AI AEC/ANS",
                rtcEngine.setParameters(RECEIVER_AI_3A_PARAMETER));
    }

    /**
     * Sets the audio profile for every call, then, for video calls only, the encoder configuration
     * and codec parameter; returns false at the first failure.
     */
    private boolean configureIoTMediaInterop() {
        if (!checkMediaConfigurationResult("G.722 audio profile",
                rtcEngine.setAudioProfile(AUDIO_PROFILE_IOT_G722))) {
            return false;
        }
        if (!videoEnabled) {
            return true;
        }
        // Fixed portrait applies only to the encoded uplink; the local preview is reported as
        // unaffected in the event below.
        VideoEncoderConfiguration.ORIENTATION_MODE orientationMode = normalizeUplinkOrientation
                ? VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
                : VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE;
        // 240 x 240 at 10 fps with a 1300 kbps target, and MAINTAIN_FRAMERATE as the degradation
        // preference below.
        VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_240x240,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10,
                IOT_VIDEO_TARGET_BITRATE_KBPS,
                orientationMode);
        configuration.codecType = VideoEncoderConfiguration.VIDEO_CODEC_TYPE.VIDEO_CODEC_GENERIC_JPEG;
        configuration.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_FRAMERATE;
        if (!checkMediaConfigurationResult("240x240@10fps video encoder",
                rtcEngine.setVideoEncoderConfiguration(configuration))) {
            return false;
        }
        if (!checkMediaConfigurationResult("Generic JPEG video codec",
                rtcEngine.setParameters(GENERIC_JPEG_CODEC_PARAMETER))) {
            return false;
        }
        if (normalizeUplinkOrientation) {
            Log.i(TAG, "RTC uplink orientation normalized by fixed portrait encoder mode");
            emit("uplinkVideoRotationConfigured", detail(
                    "enabled", true,
                    "strategy", "fixed_portrait",
                    "localPreviewAffected", false));
        }
        return true;
    }

    /**
     * Any negative SDK code fails the call with media_configuration_failed and an error event;
     * zero and positive codes pass.
     */
    private boolean checkMediaConfigurationResult(String operation, int code) {
        if (code >= 0) {
            return true;
        }
        Log.e(TAG, operation + " configuration failed with code " + code);
        String message = getString(R.string.yxg_rtc_error_media_config, code);
        failCall("media_configuration_failed", message);
        emit("error", detail("code", code, "message", message));
        return false;
    }

    /**
     * Replaces any earlier local surface with a new one bound as the local canvas, cropped to fill
     * the preview.
     */
    private void setupLocalVideo() {
        if (rtcEngine == null || localVideoContainer == null) {
            return;
        }
        if (localVideoView != null) {
            localVideoContainer.removeView(localVideoView);
        }
        localVideoView = new SurfaceView(getApplicationContext());
        // Puts the local surface above the full-screen remote surface.
        localVideoView.setZOrderMediaOverlay(true);
        localVideoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Index 0 keeps the camera-off overlay above the video.
        localVideoContainer.addView(localVideoView, 0, matchParent());
        rtcEngine.setupLocalVideo(new VideoCanvas(localVideoView,
                Constants.RENDER_MODE_HIDDEN, 0));
    }

    /**
     * Binds the given remote uid to a fresh surface scaled to fit inside the remote container.
     */
    private void setupRemoteVideo(int uid) {
        if (rtcEngine == null || remoteVideoContainer == null) {
            return;
        }
        removeRemoteVideo();
        remoteVideoView = new SurfaceView(getApplicationContext());
        remoteVideoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        remoteVideoContainer.addView(remoteVideoView, matchParent());
        rtcEngine.setupRemoteVideo(new VideoCanvas(remoteVideoView,
                Constants.RENDER_MODE_FIT, uid));
    }

    /**
     * Safe to call when no remote surface exists; clears the field so the next setup starts clean.
     */
    private void removeRemoteVideo() {
        if (remoteVideoView != null && remoteVideoContainer != null) {
            remoteVideoContainer.removeView(remoteVideoView);
            remoteVideoView = null;
        }
    }

    /**
     * Mutes or unmutes the published microphone stream without disabling the audio module, then
     * syncs the button and emits the new state.
     */
    private void toggleMicrophone() {
        if (rtcEngine == null) {
            return;
        }
        microphoneMuted = !microphoneMuted;
        rtcEngine.muteLocalAudioStream(microphoneMuted);
        updateMicrophoneButton();
        emit("localAudioChanged", detail("muted", microphoneMuted));
    }

    /**
     * Only audio calls have a speaker toggle. The route is read back with isSpeakerphoneEnabled
     * after the change, and a failed call leaves both state and button untouched.
     */
    private void toggleSpeakerphone() {
        if (rtcEngine == null || videoEnabled) {
            return;
        }
        int result = rtcEngine.setEnableSpeakerphone(!speakerEnabled);
        if (result < 0) {
            Log.w(TAG, "Unable to change the speakerphone route, code=" + result);
            return;
        }
        speakerEnabled = rtcEngine.isSpeakerphoneEnabled();
        updateSpeakerButton();
        emit("speakerphoneChanged", detail("enabled", speakerEnabled));
    }

    /**
     * Stops or restarts local capture, hides or shows the preview surface, and shows the
     * camera-off overlay while muted; the stall check treats a muted camera as not stalled.
     */
    private void toggleCamera() {
        if (rtcEngine == null || !videoEnabled) {
            return;
        }
        cameraMuted = !cameraMuted;
        rtcEngine.enableLocalVideo(!cameraMuted);
        updateCameraButton();
        if (localVideoView != null) {
            localVideoView.setVisibility(cameraMuted ? View.INVISIBLE : View.VISIBLE);
        }
        if (localVideoOffOverlay != null) {
            localVideoOffOverlay.setVisibility(cameraMuted ? View.VISIBLE : View.GONE);
        }
        emit("localVideoChanged", detail("muted", cameraMuted));
    }

    private void switchCamera() {
        if (rtcEngine == null || !videoEnabled) {
            return;
        }
        // Any non-zero result counts as a failure and is reported as mediaControlFailed.
        int result = rtcEngine.switchCamera();
        if (result != 0) {
            Log.w(TAG, "Unable to switch RTC camera, code=" + result);
            emit("mediaControlFailed", detail("stage", "switch_camera", "code", result));
            return;
        }
        // The rotation adds up, turning the icon another half turn on each successful switch.
        switchCameraButton.animate().rotationBy(180f).setDuration(180).start();
        emit("cameraSwitched", null);
    }

    /**
     * Shows the mute state through icon, background, tint and an accessibility description that
     * names the next action.
     */
    private void updateMicrophoneButton() {
        microphoneButton.setSelected(microphoneMuted);
        microphoneButton.setImageResource(microphoneMuted
                ? R.drawable.yxg_rtc_ic_mic_off
                : R.drawable.yxg_rtc_ic_mic);
        microphoneButton.setBackgroundResource(microphoneMuted
                ? R.drawable.yxg_rtc_bg_control_active : R.drawable.yxg_rtc_bg_control);
        microphoneButton.setColorFilter(color(microphoneMuted
                ? R.color.yxg_rtc_icon_active : R.color.yxg_rtc_icon));
        microphoneButton.setContentDescription(getString(microphoneMuted
                ? R.string.yxg_rtc_cd_unmute_microphone
                : R.string.yxg_rtc_cd_mute_microphone));
    }

    /**
     * Returns on video calls, which have no speaker button; the icon stays the same and only
     * background, tint and description change.
     */
    private void updateSpeakerButton() {
        if (speakerButton == null) {
            return;
        }
        speakerButton.setSelected(speakerEnabled);
        speakerButton.setImageResource(R.drawable.yxg_rtc_ic_speaker);
        speakerButton.setBackgroundResource(speakerEnabled
                ? R.drawable.yxg_rtc_bg_control_active : R.drawable.yxg_rtc_bg_control);
        speakerButton.setColorFilter(color(speakerEnabled
                ? R.color.yxg_rtc_icon_active : R.color.yxg_rtc_icon));
        speakerButton.setContentDescription(getString(speakerEnabled
                ? R.string.yxg_rtc_cd_disable_speaker
                : R.string.yxg_rtc_cd_enable_speaker));
    }

    /**
     * Reached only through toggleCamera, which requires video, so cameraButton exists here.
     */
    private void updateCameraButton() {
        cameraButton.setSelected(cameraMuted);
        cameraButton.setImageResource(cameraMuted
                ? R.drawable.yxg_rtc_ic_camera_off : R.drawable.yxg_rtc_ic_camera);
        cameraButton.setBackgroundResource(cameraMuted
                ? R.drawable.yxg_rtc_bg_control_active : R.drawable.yxg_rtc_bg_control);
        cameraButton.setColorFilter(color(cameraMuted
                ? R.color.yxg_rtc_icon_active : R.color.yxg_rtc_icon));
        cameraButton.setContentDescription(getString(cameraMuted
                ? R.string.yxg_rtc_cd_enable_camera : R.string.yxg_rtc_cd_disable_camera));
    }

    /**
     * Only the mode's media buttons are switched; the end-call button is never disabled here, so
     * hanging up stays possible in error states.
     */
    private void setMediaControlsEnabled(boolean enabled) {
        setControlEnabled(microphoneButton, enabled);
        if (videoEnabled) {
            setControlEnabled(cameraButton, enabled);
            setControlEnabled(switchCameraButton, enabled);
        } else {
            setControlEnabled(speakerButton, enabled);
        }
    }

    private void setControlEnabled(ImageButton button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 46% opacity.
        button.setAlpha(enabled ? 1f : 0.46f);
    }

    /**
     * Idempotent: only the first call records the reason, moves to ENDED and finishes; later calls
     * return at once.
     */
    private void endCall(String reason, boolean fromLocalUser) {
        if (finishRequested) {
            return;
        }
        finishRequested = true;
        endReason = reason;
        // Accepted from any state except ENDED, including FAILED, and runs the ENDED cleanup of
        // timers, ringtone, timer view and audio focus.
        transitionCallState(CallState.ENDED, reason);
        if (fromLocalUser && endCallButton != null) {
            endCallButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        // Disabled so a second tap during finishing does nothing visible.
        if (endCallButton != null) {
            endCallButton.setEnabled(false);
        }
        // Final teardown of engine and preferences happens in onDestroy.
        finish();
    }

    /**
     * An empty room ID matches whatever call is active.
     */
    static boolean endActiveCall(String reason) {
        return endActiveCallForRoom("", reason);
    }

    /**
     * Ends the current call on behalf of outside code, but only if the Activity is alive and, when
     * a room ID is given, the room matches. Returns true once the end is posted to the UI thread.
     */
    static boolean endActiveCallForRoom(String roomId, String reason) {
        RtcDebugActivity activity;
        synchronized (ACTIVE_CALL_LOCK) {
            activity = activeCall.get();
        }
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            String targetRoomId = roomId == null ? "" : roomId.trim();
            // Example: roomId "r2" while the active call is in "r1" is ignored and returns false;
            // null or blank roomId ends the call regardless of its room.
            if (!targetRoomId.isEmpty() && !targetRoomId.equals(activity.roomId)) {
                Log.i(TAG, "Ignored terminal signal for another room=" + targetRoomId);
                return false;
            }
            // The final finishRequested check runs on the UI thread, so the true result means the
            // end was posted, not that it was carried out.
            activity.runOnUiThread(() -> {
                if (!activity.finishRequested) {
                    Log.i(TAG, "Ending active RTC call from external signal, reason=" + reason);
                    // Only callee_reject adds a visible toast before ending.
                    if ("callee_reject".equals(reason)) {
                        Toast.makeText(activity, R.string.yxg_rtc_callee_rejected, Toast.LENGTH_LONG).show();
                    }
                    activity.endCall(reason, false);
                }
            });
            return true;
        }
        Log.w(TAG, "No active RTC call to end, reason=" + reason);
        return false;
    }

    /**
     * Single entry point for state changes: applies the per-state side effects, then emits
     * callStateChanged.
     */
    private void transitionCallState(CallState nextState, String reason) {
        // After ENDED nothing is accepted, and after FAILED only ENDED, so late callbacks cannot
        // revive a finished call.
        if (callState == CallState.ENDED
                || (callState == CallState.FAILED
                && nextState != CallState.ENDED)) {
            Log.i(TAG, "ignored call state after terminal state: "
                    + stateName(callState) + " -> " + stateName(nextState));
            return;
        }
        // Repeating a state is dropped, except WAITING_REMOTE, which reruns its branch and
        // re-emits; its timeout starts are guarded by their flags.
        if (callState == nextState && nextState != CallState.WAITING_REMOTE) {
            return;
        }

        CallState previousState = callState;
        callState = nextState;
        Log.i(TAG, "call state: " + stateName(previousState) + " -> "
                + stateName(nextState) + ", reason=" + reason);

        switch (nextState) {
            case PREPARING:
                stopOutgoingRingtone();
                // Volume keys adjust the voice-call stream except while an outgoing call waits,
                // when they adjust the music stream used by the ringtone.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showConnectingState(R.string.yxg_rtc_status_preparing);
                break;
            case CONNECTING:
                stopOutgoingRingtone();
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showConnectingState(R.string.yxg_rtc_status_connecting);
                if (!incomingCall) {
                    startOutgoingCallTimeout();
                }
                break;
            case WAITING_REMOTE:
                setVolumeControlStream(incomingCall ? AudioManager.STREAM_VOICE_CALL
                        : AudioManager.STREAM_MUSIC);
                showWaitingRemoteState();
                if (!incomingCall) {
                    // The ringtone starts only if focus is granted; a later gain in
                    // onAudioFocusChanged starts it while still waiting.
                    if (requestCallAudioFocus()) {
                        startOutgoingRingtone();
                    }
                    // Already scheduled during CONNECTING in the usual path; the flag check keeps
                    // it from being posted twice.
                    startOutgoingCallTimeout();
                } else {
                    // Incoming call: start a timeout for remote user to join RTC channel.
                    startIncomingRemoteJoinTimeout();
                }
                break;
            // CONNECTED cancels every pending timeout and the ringtone, takes focus if not held
            // and starts or resumes the timer.
            case CONNECTED:
                usingRtcWaitingFallback = false;
                cancelOutgoingCallTimeout();
                cancelIncomingRemoteJoinTimeout();
                cancelLocalReconnectTimeout();
                cancelRemoteDropTimeout();
                stopOutgoingRingtone();
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                requestCallAudioFocus();
                startCallTimer();
                showConnectedState();
                break;
            // The timer keeps running in RECONNECTING; the two remote reasons show the
            // remote-reconnecting text, any other reason the local one.
            case RECONNECTING:
                stopOutgoingRingtone();
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                // Remote peer dropped (not local RTC reconnecting): the call timer keeps running.
                showConnectingState("remote_network_dropped".equals(reason)
                        || "waiting_remote_rejoin".equals(reason)
                        ? R.string.yxg_rtc_status_remote_reconnecting
                        : R.string.yxg_rtc_status_reconnecting);
                break;
            // ENDED and FAILED share the same cleanup; FAILED does not finish the Activity, so a
            // later endCall or onDestroy still follows.
            case ENDED:
                cancelOutgoingCallTimeout();
                cancelIncomingRemoteJoinTimeout();
                cancelLocalReconnectTimeout();
                cancelRemoteDropTimeout();
                stopOutgoingRingtone();
                stopCallTimer(true);
                abandonCallAudioFocus();
                break;
            case FAILED:
                cancelOutgoingCallTimeout();
                cancelIncomingRemoteJoinTimeout();
                cancelLocalReconnectTimeout();
                cancelRemoteDropTimeout();
                stopOutgoingRingtone();
                stopCallTimer(true);
                abandonCallAudioFocus();
                break;
        }

        // waitingSource is filled only for WAITING_REMOTE and is empty for other states.
        emit("callStateChanged", detail("state", stateName(nextState),
                "previousState", stateName(previousState),
                "reason", reason,
                "waitingSource", nextState == CallState.WAITING_REMOTE
                        ? (usingRtcWaitingFallback
                        ? "rtc_local_join_fallback" : "incoming_accept_flow") : ""));
    }

    /**
     * A null state, before the first transition, is named "none".
     */
    private String stateName(CallState state) {
        return state == null ? "none" : state.name().toLowerCase();
    }

    /**
     * Moves to FAILED and shows the error overlay but does not close the screen; callers that want
     * an automatic exit schedule terminalExit themselves.
     */
    private void failCall(String reason, String message) {
        endReason = reason;
        transitionCallState(CallState.FAILED, reason);
        showErrorState(message);
    }

    /**
     * Spinner-only overlay used for PREPARING, CONNECTING and both reconnecting texts; the same
     * string also sets the top status.
     */
    private void showConnectingState(int titleRes) {
        setTopStatus(titleRes, STATUS_WAITING);
        centerStateOverlay.setVisibility(View.VISIBLE);
        centerStateOverlay.setBackgroundColor(Color.TRANSPARENT);
        centerStateOverlay.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        centerProgress.setVisibility(View.VISIBLE);
        centerStateAvatar.setVisibility(View.GONE);
        centerStateTitle.setText(titleRes);
        centerStateDetail.setVisibility(View.GONE);
    }

    /**
     * Avatar overlay with a camera or audio-wave icon, depending on call type, while the peer has
     * not joined.
     */
    private void showWaitingRemoteState() {
        setTopStatus(R.string.yxg_rtc_status_waiting_remote, STATUS_WAITING);
        centerStateOverlay.setVisibility(View.VISIBLE);
        centerStateOverlay.setBackgroundColor(Color.TRANSPARENT);
        centerStateOverlay.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        centerProgress.setVisibility(View.GONE);
        centerStateAvatar.setVisibility(View.VISIBLE);
        centerStateAvatar.setBackgroundResource(R.drawable.yxg_rtc_bg_avatar);
        centerStateIcon.setImageResource(videoEnabled ? R.drawable.yxg_rtc_ic_camera
                : R.drawable.yxg_rtc_ic_audio_wave);
        centerStateIcon.setColorFilter(color(R.color.yxg_rtc_icon));
        centerStateTitle.setText(R.string.yxg_rtc_status_waiting_remote);
        centerStateDetail.setVisibility(View.GONE);
    }

    /**
     * The top status reflects network health; video calls clear the overlay to show the remote
     * video, audio calls keep a centered audio-call card.
     */
    private void showConnectedState() {
        updateConnectedNetworkStatus();
        if (videoEnabled) {
            hideCenterState();
        } else {
            showAudioCallState();
        }
    }

    private void showAudioCallState() {
        centerStateOverlay.setVisibility(View.VISIBLE);
        centerStateOverlay.setBackgroundColor(Color.TRANSPARENT);
        centerStateOverlay.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        centerProgress.setVisibility(View.GONE);
        centerStateAvatar.setVisibility(View.VISIBLE);
        centerStateAvatar.setBackgroundResource(R.drawable.yxg_rtc_bg_avatar);
        centerStateIcon.setImageResource(R.drawable.yxg_rtc_ic_audio_wave);
        centerStateIcon.setColorFilter(color(R.color.yxg_rtc_icon));
        centerStateTitle.setText(R.string.yxg_rtc_status_audio_call);
        centerStateDetail.setVisibility(View.GONE);
    }

    /**
     * Shows the remote-left state in the center overlay.
     */
    private void showRemoteOfflineState() {
        centerStateOverlay.setVisibility(View.VISIBLE);
        centerStateOverlay.setBackgroundColor(Color.TRANSPARENT);
        centerStateOverlay.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        centerProgress.setVisibility(View.GONE);
        centerStateAvatar.setVisibility(View.VISIBLE);
        centerStateAvatar.setBackgroundResource(R.drawable.yxg_rtc_bg_avatar);
        centerStateIcon.setImageResource(videoEnabled ? R.drawable.yxg_rtc_ic_camera
                : R.drawable.yxg_rtc_ic_audio_wave);
        centerStateIcon.setColorFilter(color(R.color.yxg_rtc_icon));
        centerStateTitle.setText(R.string.yxg_rtc_status_remote_left);
        centerStateDetail.setVisibility(View.GONE);
    }

    /**
     * The base is set only on the first start, so later resumes keep counting from the original
     * connect. Clearing the stop time marks the timer running again.
     */
    private void startCallTimer() {
        if (!callTimerStarted) {
            callTimerStarted = true;
            callStartedElapsedRealtime = SystemClock.elapsedRealtime();
            callDurationView.setBase(callStartedElapsedRealtime);
        }
        callStoppedElapsedRealtime = 0L;
        callDurationView.setVisibility(View.VISIBLE);
        callDurationView.start();
    }

    /**
     * Records the stop time only once per run, so repeated stops do not push it later; the hide
     * flag also hides the timer view.
     */
    private void stopCallTimer(boolean hide) {
        if (callDurationView == null) {
            return;
        }
        callDurationView.stop();
        if (callTimerStarted && callStoppedElapsedRealtime == 0L) {
            callStoppedElapsedRealtime = SystemClock.elapsedRealtime();
        }
        if (hide) {
            callDurationView.setVisibility(View.GONE);
        }
    }

    /** Returns elapsed call duration in seconds since timer started. Returns 0 if not started. */
    private long getCallDurationSeconds() {
        if (!callTimerStarted) {
            return 0L;
        }
        // Uses the stop time if set, else now, and truncates to seconds. Example: started at 10000
        // ms, stopped at 75500 ms gives 65 s.
        long end = callStoppedElapsedRealtime > 0L
                ? callStoppedElapsedRealtime : SystemClock.elapsedRealtime();
        return Math.max(0L, (end - callStartedElapsedRealtime) / 1000L);
    }

    /**
     * Skipped if already playing or finishing; a player error is logged and the call continues
     * without a tone.
     */
    private void startOutgoingRingtone() {
        if (outgoingRingtone != null || finishRequested) {
            return;
        }
        try {
            outgoingRingtone = RtcRingtonePlayer.startLooping(this,
                    AudioManager.STREAM_MUSIC);
            Log.i(TAG, "Outgoing MP3 ringtone started on music stream");
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to create outgoing ringtone", exception);
        }
    }

    /**
     * Safe to call repeatedly; clears the field so a later start creates a new player.
     */
    private void stopOutgoingRingtone() {
        if (outgoingRingtone == null) {
            return;
        }
        RtcRingtonePlayer.stop(outgoingRingtone);
        outgoingRingtone = null;
        Log.i(TAG, "Outgoing MP3 ringtone stopped");
    }

    /**
     * Posts the reminder and the timeout together, so the reminder appears 35 s in and the call
     * ends 25 s later if still unanswered; incoming calls never schedule them.
     */
    private void startOutgoingCallTimeout() {
        if (outgoingTimeoutStarted || incomingCall) {
            return;
        }
        outgoingTimeoutStarted = true;
        mainHandler.postDelayed(outgoingCallReminder, OUTGOING_CALL_REMINDER_MS);
        mainHandler.postDelayed(outgoingCallTimeout, OUTGOING_CALL_TIMEOUT_MS);
        Log.i(TAG, "outgoing call reminder scheduled: " + OUTGOING_CALL_REMINDER_MS + "ms");
        Log.i(TAG, "outgoing call timeout scheduled: " + OUTGOING_CALL_TIMEOUT_MS + "ms");
    }

    /**
     * Also dismisses a reminder toast that is still showing, and clears the flag so a later wait
     * can schedule again.
     */
    private void cancelOutgoingCallTimeout() {
        mainHandler.removeCallbacks(outgoingCallReminder);
        mainHandler.removeCallbacks(outgoingCallTimeout);
        if (outgoingCallReminderToast != null) {
            outgoingCallReminderToast.cancel();
            outgoingCallReminderToast = null;
        }
        outgoingTimeoutStarted = false;
    }

    /**
     * Shows nothing once the call is finishing, the peer is present or the state is CONNECTED.
     */
    private void handleOutgoingCallReminder() {
        if (finishRequested || remoteUserPresent || callState == CallState.CONNECTED) {
            return;
        }
        Log.i(TAG, "outgoing call reminder shown after: " + OUTGOING_CALL_REMINDER_MS + "ms");
        outgoingCallReminderToast = Toast.makeText(this,
                R.string.yxg_rtc_toast_waiting_remote_reminder, Toast.LENGTH_LONG);
        outgoingCallReminderToast.show();
    }

    private void handleOutgoingCallTimeout() {
        // The flag is cleared first, since this runnable is no longer pending.
        outgoingTimeoutStarted = false;
        if (finishRequested || remoteUserPresent || callState == CallState.CONNECTED) {
            return;
        }
        Log.i(TAG, "outgoing call timed out while state=" + stateName(callState));
        // Ends as FAILED with the timeout message and closes after the longer notice delay.
        terminateCallAfterTimeout("timeout", OUTGOING_CALL_TIMEOUT_MS);
    }

    /**
     * For incoming calls: start a timeout waiting for the remote user to join the RTC channel.
     * If the remote user never appears, terminate the call instead of waiting forever.
     */
    private void startIncomingRemoteJoinTimeout() {
        // Incoming-only, and scheduled once until cancelled or fired.
        if (incomingRemoteJoinTimeoutStarted || !incomingCall) {
            return;
        }
        incomingRemoteJoinTimeoutStarted = true;
        mainHandler.postDelayed(incomingRemoteJoinTimeout, INCOMING_REMOTE_JOIN_TIMEOUT_MS);
        Log.i(TAG, "incoming remote join timeout scheduled: " + INCOMING_REMOTE_JOIN_TIMEOUT_MS + "ms");
    }

    private void cancelIncomingRemoteJoinTimeout() {
        mainHandler.removeCallbacks(incomingRemoteJoinTimeout);
        incomingRemoteJoinTimeoutStarted = false;
    }

    private void handleIncomingRemoteJoinTimeout() {
        incomingRemoteJoinTimeoutStarted = false;
        if (finishRequested || remoteUserPresent || callState == CallState.CONNECTED) {
            return;
        }
        Log.i(TAG, "incoming remote user did not join while state=" + stateName(callState));
        terminateCallAfterTimeout("remote_join_timeout", INCOMING_REMOTE_JOIN_TIMEOUT_MS);
    }

    /**
     * Fails the call, reports the timeout in whole seconds (60000 ms gives 60) and closes after
     * the longer notice delay. It has no state guard of its own; both callers check
     * finishRequested, remoteUserPresent and CONNECTED first.
     */
    private void terminateCallAfterTimeout(String reason, long timeoutMs) {
        endReason = reason;
        failCall(reason, getString(R.string.yxg_rtc_error_waiting_timeout));
        emit("callTimeout", detail("timeoutSeconds", timeoutMs / 1000L, "reason", reason));
        // Any earlier pending exit is removed so only this delay applies.
        mainHandler.removeCallbacks(terminalExit);
        mainHandler.postDelayed(terminalExit, TIMEOUT_NOTICE_DISPLAY_MS);
    }

    /**
     * Not restarted while pending, so repeated RECONNECTING reports keep the first deadline.
     */
    private void startLocalReconnectTimeout() {
        if (localReconnectTimeoutStarted || finishRequested) {
            return;
        }
        localReconnectTimeoutStarted = true;
        mainHandler.postDelayed(localReconnectTimeout, LOCAL_RECONNECT_TIMEOUT_MS);
        Log.i(TAG, "local reconnect timeout scheduled: " + LOCAL_RECONNECT_TIMEOUT_MS + "ms");
    }

    private void cancelLocalReconnectTimeout() {
        mainHandler.removeCallbacks(localReconnectTimeout);
        localReconnectTimeoutStarted = false;
    }

    private void handleLocalReconnectTimeout() {
        localReconnectTimeoutStarted = false;
        // A reconnect that succeeded, or a state that moved on, makes the fired timeout do
        // nothing.
        if (finishRequested || callState != CallState.RECONNECTING) {
            return;
        }
        terminateCallWithError("network_timeout", getString(R.string.yxg_rtc_error_network_timeout),
                "networkReconnectTimeout", detail("timeoutSeconds", 20L));
    }

    /**
     * Not scheduled while the peer is present or finishing, and not restarted while pending.
     */
    private void startRemoteDropTimeout() {
        if (remoteDropTimeoutStarted || finishRequested || remoteUserPresent) {
            return;
        }
        remoteDropTimeoutStarted = true;
        mainHandler.postDelayed(remoteDropTimeout, REMOTE_DROP_GRACE_MS);
        Log.i(TAG, "remote reconnect grace scheduled: " + REMOTE_DROP_GRACE_MS + "ms");
    }

    private void cancelRemoteDropTimeout() {
        mainHandler.removeCallbacks(remoteDropTimeout);
        remoteDropTimeoutStarted = false;
    }

    private void handleRemoteDropTimeout() {
        remoteDropTimeoutStarted = false;
        // A rejoin before firing, or a closing screen, cancels the effect.
        if (finishRequested || remoteUserPresent) {
            return;
        }
        terminateCallWithError("remote_network_timeout", getString(R.string.yxg_rtc_error_remote_network_timeout),
                "remoteReconnectTimeout", detail("timeoutSeconds", 15L));
    }

    /**
     * Turns raw quality samples into smoothed health; samples before the first connect are only
     * remembered.
     */
    private void evaluateNetworkQuality(int txQuality, int rxQuality) {
        lastTxQuality = txQuality;
        lastRxQuality = rxQuality;
        if (finishRequested || !callTimerStarted) {
            return;
        }
        // Larger quality codes mean a worse link here, so the larger of the two is the worse
        // direction. Example: tx GOOD and rx BAD count as a severe sample; one UNKNOWN side is
        // outweighed by a known one, and both UNKNOWN are skipped without resetting counters.
        int worstQuality = Math.max(txQuality, rxQuality);
        if (worstQuality == Constants.QUALITY_UNKNOWN) {
            return;
        }
        // Example run with threshold 3: BAD, BAD, POOR, BAD, BAD, BAD reaches SEVERE only on the
        // sixth sample, because the POOR sample reset the severe count.
        if (worstQuality >= Constants.QUALITY_BAD) {
            severeNetworkSamples++;
            poorNetworkSamples = 0;
            healthyNetworkSamples = 0;
            if (severeNetworkSamples >= NETWORK_DEGRADED_SAMPLE_THRESHOLD) {
                setNetworkHealth(NetworkHealth.SEVERE, txQuality, rxQuality);
            }
        } else if (worstQuality == Constants.QUALITY_POOR) {
            poorNetworkSamples++;
            severeNetworkSamples = 0;
            healthyNetworkSamples = 0;
            if (poorNetworkSamples >= NETWORK_DEGRADED_SAMPLE_THRESHOLD) {
                setNetworkHealth(NetworkHealth.POOR, txQuality, rxQuality);
            }
        } else {
            healthyNetworkSamples++;
            poorNetworkSamples = 0;
            severeNetworkSamples = 0;
            if (healthyNetworkSamples >= NETWORK_RECOVERED_SAMPLE_THRESHOLD) {
                setNetworkHealth(NetworkHealth.HEALTHY, txQuality, rxQuality);
            }
        }
    }

    /**
     * Ignores repeats of the current health; otherwise logs, emits the change with both qualities
     * and refreshes the status row only while CONNECTED.
     */
    private void setNetworkHealth(NetworkHealth nextHealth, int txQuality, int rxQuality) {
        if (networkHealth == nextHealth) {
            return;
        }
        NetworkHealth previousHealth = networkHealth;
        networkHealth = nextHealth;
        Log.i(TAG, "network health: " + networkHealthName(previousHealth)
                + " -> " + networkHealthName(nextHealth)
                + ", tx=" + txQuality + ", rx=" + rxQuality);
        emit("networkQualityChanged", detail("health", networkHealthName(nextHealth),
                "previousHealth", networkHealthName(previousHealth),
                "txQuality", txQuality,
                "rxQuality", rxQuality));
        // In other states the new health shows the next time showConnectedState runs.
        if (callState == CallState.CONNECTED) {
            updateConnectedNetworkStatus();
        }
    }

    private String networkHealthName(NetworkHealth networkHealth) {
        if (networkHealth == null) {
            return "unknown";
        }
        return networkHealth.name().toLowerCase();
    }

    /**
     * SEVERE shows the bad-network text with the error dot, POOR the poor text with the waiting
     * dot, otherwise the connected text with the success dot.
     */
    private void updateConnectedNetworkStatus() {
        if (networkHealth == NetworkHealth.SEVERE) {
            setTopStatus(R.string.yxg_rtc_status_network_bad, STATUS_ERROR);
        } else if (networkHealth == NetworkHealth.POOR) {
            setTopStatus(R.string.yxg_rtc_status_network_poor, STATUS_WAITING);
        } else {
            setTopStatus(R.string.yxg_rtc_status_connected, STATUS_SUCCESS);
        }
    }

    /**
     * Detects a video uplink that captures frames but sends nothing over a degraded link, and ends
     * the call after enough such samples in a row.
     */
    private void evaluateLocalVideoTransport(int captureFrameRate, int sentFrameRate,
                                             int sentBitrate, int packetLossRate) {
        // Before connection, on audio calls, when the camera is muted or when finishing, the run
        // is reset so an earlier streak cannot carry over.
        if (finishRequested || !callTimerStarted || !videoEnabled || cameraMuted) {
            stalledVideoSamples = 0;
            return;
        }

        boolean captureRunning = captureFrameRate > 0;
        boolean transportIdle = sentFrameRate == 0 || sentBitrate == 0;
        // Degraded means SEVERE health, a last tx quality of BAD or worse, or at least 40% packet
        // loss. Example: 15 fps captured, 0 fps sent, 45% loss counts as stalled; 20% loss with
        // HEALTHY health and GOOD tx does not.
        boolean networkDegraded = networkHealth == NetworkHealth.SEVERE
                || lastTxQuality >= Constants.QUALITY_BAD
                || packetLossRate >= 40;
        // Count samples where the camera captures but nothing is sent over a degraded uplink.
        if (captureRunning && transportIdle && networkDegraded) {
            stalledVideoSamples++;
        } else {
            stalledVideoSamples = 0;
        }

        // Five stalled samples in a row end the call; one healthy sample in between starts the
        // count over.
        if (stalledVideoSamples >= MEDIA_STALL_SAMPLE_THRESHOLD) {
            terminateMediaTransport("video");
        }
    }

    /**
     * Resets the counter first, then fails with media_transport_failed, reporting the media type
     * and last qualities.
     */
    private void terminateMediaTransport(String mediaType) {
        stalledVideoSamples = 0;
        terminateCallWithError("media_transport_failed",
                getString(R.string.yxg_rtc_error_media_unavailable),
                "mediaTransportFailed", detail("mediaType", mediaType,
                        "txQuality", lastTxQuality,
                        "rxQuality", lastRxQuality));
    }

    /**
     * Fails the call once, emits the given event and schedules the exit; a second failure, or one
     * after ENDED or FAILED, is ignored.
     */
    private void terminateCallWithError(String reason, String message, String eventName, JSONObject serviceDetail) {
        if (finishRequested || callState == CallState.ENDED || callState == CallState.FAILED) {
            return;
        }
        endReason = reason;
        failCall(reason, message);
        emit(eventName, serviceDetail);
        mainHandler.removeCallbacks(terminalExit);
        // Example: network_timeout and remote_network_timeout end with "_timeout" and stay 1800
        // ms; connection_failed and media_transport_failed stay 900 ms.
        long visibleDurationMs = reason != null && reason.endsWith("_timeout")
                ? TIMEOUT_NOTICE_DISPLAY_MS : TERMINAL_ERROR_DISPLAY_MS;
        mainHandler.postDelayed(terminalExit, visibleDurationMs);
    }

    /**
     * Reuses the reason saved by the failure, so the closed event reports why the call ended.
     */
    private void handleTerminalExit() {
        endCall(endReason, false);
    }

    /**
     * Requests transient voice-communication focus once and caches the grant; returns false
     * without an AudioManager or when focus is refused.
     */
    private boolean requestCallAudioFocus() {
        if (audioManager == null) {
            return false;
        }
        if (audioFocusHeld) {
            return true;
        }

        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request object is built once and reused, so later abandon calls refer to the
            // same request.
            if (audioFocusRequest == null) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
                        .setWillPauseWhenDucked(true)
                        .build();
            }
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        audioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Log.i(TAG, "audio focus request result=" + result);
        return audioFocusHeld;
    }

    /**
     * Restarts the waiting tone on regaining focus and stops it on any loss; only a permanent loss
     * clears the held flag.
     */
    private void onAudioFocusChanged(int focusChange) {
        Log.i(TAG, "audio focus changed=" + focusChange
                + ", state=" + stateName(callState));
        // Positive values are gains.
        if (focusChange > 0) {
            audioFocusHeld = true;
            if (callState == CallState.WAITING_REMOTE && !incomingCall) {
                startOutgoingRingtone();
            }
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            stopOutgoingRingtone();
        }
        // Transient losses keep the flag, so a later requestCallAudioFocus returns true without
        // asking again.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioFocusHeld = false;
        }
    }

    /**
     * Does nothing unless focus is held; uses the request object on API 26 and later if one was
     * built, otherwise the listener form.
     */
    private void abandonCallAudioFocus() {
        if (audioManager == null || !audioFocusHeld) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        audioFocusHeld = false;
        Log.i(TAG, "audio focus abandoned");
    }

    /**
     * Stops the ringtone, disables media controls and shows the error card over a scrim with the
     * message as detail; announced assertively for accessibility.
     */
    private void showErrorState(String message) {
        stopOutgoingRingtone();
        setMediaControlsEnabled(false);
        setTopStatus(R.string.yxg_rtc_error_title, STATUS_ERROR);
        centerStateOverlay.setVisibility(View.VISIBLE);
        centerStateOverlay.setBackgroundColor(color(R.color.yxg_rtc_error_scrim));
        centerStateOverlay.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        centerProgress.setVisibility(View.GONE);
        centerStateAvatar.setVisibility(View.VISIBLE);
        centerStateAvatar.setBackgroundResource(R.drawable.yxg_rtc_bg_error_avatar);
        centerStateIcon.setImageResource(R.drawable.yxg_rtc_ic_error);
        centerStateIcon.setColorFilter(color(R.color.yxg_rtc_status_error));
        centerStateTitle.setText(R.string.yxg_rtc_error_title);
        centerStateDetail.setText(message);
        centerStateDetail.setVisibility(View.VISIBLE);
        centerStateTitle.announceForAccessibility(getString(R.string.yxg_rtc_error_title) + ". " + message);
    }

    private void hideCenterState() {
        centerStateOverlay.setVisibility(View.GONE);
    }

    /**
     * Sets the status text and a round dot colored by severity.
     */
    private void setTopStatus(int message, int severity) {
        statusTextView.setText(message);
        int dotColor;
        if (severity == STATUS_SUCCESS) {
            dotColor = R.color.yxg_rtc_status_success;
        } else if (severity == STATUS_ERROR) {
            dotColor = R.color.yxg_rtc_status_error;
        } else {
            dotColor = R.color.yxg_rtc_status_waiting;
        }
        statusDot.setBackground(circle(color(dotColor)));
    }

    private void emit(String type, JSONObject additionalDetail) {
        // All events go through RtcEventDispatcher; detail may be null, as in cameraSwitched.
        RtcEventDispatcher.emit(type, additionalDetail);
    }

    /**
     * Builds a JSON object from alternating keys and values. Keys are turned into strings, a
     * trailing key without a value is dropped and a repeated key keeps its last value; for example
     * detail("a", 1, "b") gives {"a":1}.
     */
    private JSONObject detail(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            json.put(String.valueOf(keyValues[index]), keyValues[index + 1]);
        }
        return json;
    }

    /**
     * Back acts like the end-call button instead of leaving the call running.
     */
    @Override
    public void onBackPressed() {
        endCall("local_hangup", true);
    }

    @Override
    protected void onDestroy() {
        synchronized (ACTIVE_CALL_LOCK) {
            // Clears the static reference only if a newer instance has not already replaced it.
            if (activeCall.get() == this) {
                activeCall.clear();
            }
        }
        // A screen closed without endCall, or one left in FAILED, is handled here; FAILED keeps
        // its state name in the closed event.
        if (callState != CallState.ENDED && callState != CallState.FAILED) {
            endReason = "activity_destroyed";
            transitionCallState(CallState.ENDED, endReason);
        }
        // Timers, ringtone, focus and engine are released before the closed event is sent.
        cleanupCallResources();
        // Sent before the dispatcher is detached, so it is the last event from this instance.
        emit("closed", detail("channel", channel,
                "durationSeconds", getCallDurationSeconds(),
                "endReason", endReason,
                "state", stateName(callState)));
        RtcEventDispatcher.detach();
        SharedPreferences preferences = getSharedPreferences(RTC_STATE_PREFS, MODE_PRIVATE);
        // Removes the saved keys only if this instance still owns them; a newer instance's session
        // ID makes this a no-op.
        if (rtcActivitySessionId.equals(preferences.getString(RTC_STATE_SESSION_ID, ""))) {
            preferences.edit()
                    .remove(RTC_STATE_SESSION_ID)
                    .remove(RTC_STATE_PROCESS_ID)
                    .remove(RTC_STATE_ROOM_ID)
                    .commit();
        }
        super.onDestroy();
    }

    /**
     * Cancels every pending task, including the delayed exit, then releases ringtone, timer, focus
     * and engine; each step is safe to repeat.
     */
    private void cleanupCallResources() {
        mainHandler.removeCallbacks(terminalExit);
        cancelOutgoingCallTimeout();
        cancelIncomingRemoteJoinTimeout();
        cancelLocalReconnectTimeout();
        cancelRemoteDropTimeout();
        stopOutgoingRingtone();
        stopCallTimer(true);
        abandonCallAudioFocus();
        releaseEngine();
    }

    /**
     * Stops the preview on video calls, leaves the channel and destroys the engine, once only;
     * with no engine it only sets the flag.
     */
    private void releaseEngine() {
        if (engineReleased) {
            return;
        }
        engineReleased = true;
        if (rtcEngine != null) {
            if (videoEnabled) {
                rtcEngine.stopPreview();
            }
            rtcEngine.leaveChannel();
            // Cleared before destroy so handlers that check for null stop using it.
            rtcEngine = null;
            RtcEngine.destroy();
        }
    }

    private FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private FrameLayout.LayoutParams wrapContent() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Round drawable used for the status dot.
     */
    private GradientDrawable circle(int backgroundColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(backgroundColor);
        return drawable;
    }

    private int color(int colorRes) {
        return getColor(colorRes);
    }

    /**
     * Converts dp to pixels with rounding. Example: at density 2.75, dp(56) gives 154 px and dp(8)
     * gives 22 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
