// Stand-in for the RTC SDK's io.agora.rtc2.RtcEngine (the media cloud can't be had). Each create()
// makes one engine, standing for one device. Engines in this process that join the same channel
// see each other: joinChannel answers onJoinChannelSuccess and tells the members already there
// and the newcomer onUserJoined; leaveChannel tells the others onUserOffline(USER_OFFLINE_QUIT).
// Callbacks are posted to the main looper, as the SDK calls from its own threads. No media flows.
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final String VERSION = "yxg-rtc-standin-1.0";
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_NOT_READY = -3;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    static final int ERR_NOT_IN_CHANNEL = -113;

    /** Channel name to its members (uid to engine), in join order. */
    private static final Map<String, LinkedHashMap<Integer, RtcEngine>> CHANNELS = new HashMap<>();
    private static final List<RtcEngine> ENGINES = new ArrayList<>();
    private static int nextAssignedUid = 10000;

    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private final String appId;
    private IRtcEngineEventHandler handler;
    private String channel;
    private int uid;
    private long joinedAt;
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean previewing;
    private boolean localAudioMuted;
    private boolean localVideoEnabled = true;
    private boolean defaultRouteSpeaker;
    private Boolean speakerphone;
    private boolean frontCamera = true;
    private int audioProfile;
    private VideoEncoderConfiguration encoderConfiguration;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private final Map<String, Object> parameters = new HashMap<>();

    private RtcEngine(RtcEngineConfig config) {
        appId = config.mAppId;
        handler = config.mEventHandler;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null
                || config.mAppId == null || config.mAppId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtcEngineConfig needs a context and an app ID");
        }
        RtcEngine engine = new RtcEngine(config);
        ENGINES.add(engine);
        return engine;
    }

    /** Destroys the engines of this process that are not in a channel (a device still in a call keeps its engine). */
    public static synchronized void destroy() {
        for (RtcEngine engine : new ArrayList<>(ENGINES)) {
            if (engine.channel == null) {
                engine.handler = null;
                ENGINES.remove(engine);
            }
        }
    }

    public static String getSdkVersion() {
        return VERSION;
    }

    public static String getErrorDescription(int error) {
        switch (Math.abs(error)) {
            case 2: return "invalid argument";
            case 3: return "not ready";
            case 5: return "request refused";
            case 17: return "already in a channel";
            case 113: return "not in a channel";
            default: return "error " + error;
        }
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty() || channelId.length() > 64) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (RtcEngine.class) {
            if (!ENGINES.contains(this)) {
                return ERR_NOT_READY;
            }
            if (channel != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            LinkedHashMap<Integer, RtcEngine> members =
                    CHANNELS.computeIfAbsent(channelId, key -> new LinkedHashMap<>());
            if (uid == 0) {
                while (members.containsKey(nextAssignedUid)) {
                    nextAssignedUid++;
                }
                uid = nextAssignedUid++;
            } else if (members.containsKey(uid)) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            final int joinedUid = uid;
            this.channel = channelId;
            this.uid = joinedUid;
            joinedAt = SystemClock.elapsedRealtime();
            List<RtcEngine> others = new ArrayList<>(members.values());
            members.put(joinedUid, this);
            post(h -> h.onJoinChannelSuccess(channelId, joinedUid, 0));
            for (RtcEngine other : others) {
                int otherUid = other.uid;
                post(h -> h.onUserJoined(otherUid, 0));
                other.post(h -> h.onUserJoined(joinedUid, other.elapsed()));
            }
        }
        return 0;
    }

    public int leaveChannel() {
        synchronized (RtcEngine.class) {
            if (channel == null) {
                return 0;
            }
            LinkedHashMap<Integer, RtcEngine> members = CHANNELS.get(channel);
            members.remove(uid);
            for (RtcEngine other : members.values()) {
                int leftUid = uid;
                other.post(h -> h.onUserOffline(leftUid, Constants.USER_OFFLINE_QUIT));
            }
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            channel = null;
            remoteCanvases.clear();
        }
        return 0;
    }

    public int setParameters(String json) {
        try {
            JSONObject object = new JSONObject(json);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                parameters.put(key, object.get(key));
            }
            return 0;
        } catch (JSONException | NullPointerException error) {
            return ERR_INVALID_ARGUMENT;
        }
    }

    public int setAudioProfile(int profile) {
        if (profile < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        audioProfile = profile;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        if (configuration == null || configuration.dimensions == null || configuration.bitrate < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        encoderConfiguration = configuration;
        return 0;
    }

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int startPreview() {
        if (!videoEnabled) {
            return ERR_NOT_READY;
        }
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas == null) {
            return ERR_INVALID_ARGUMENT;
        }
        remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public int switchCamera() {
        if (!videoEnabled || !previewing) {
            return ERR_NOT_READY;
        }
        frontCamera = !frontCamera;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        defaultRouteSpeaker = defaultToSpeaker;
        return 0;
    }

    /** Changes the route once the engine is in a channel and reports it with onAudioRouteChanged. */
    public int setEnableSpeakerphone(boolean enabled) {
        if (channel == null) {
            return ERR_NOT_IN_CHANNEL;
        }
        speakerphone = enabled;
        int route = enabled ? Constants.AUDIO_ROUTE_SPEAKERPHONE : Constants.AUDIO_ROUTE_EARPIECE;
        post(h -> h.onAudioRouteChanged(route));
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone == null ? defaultRouteSpeaker : speakerphone;
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinedAt);
    }

    private interface Call {
        void on(IRtcEngineEventHandler handler);
    }

    private void post(Call call) {
        callbacks.post(() -> {
            IRtcEngineEventHandler current = handler;
            if (current != null) {
                call.on(current);
            }
        });
    }
}
