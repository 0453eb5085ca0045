// Stand-in for the RTC SDK's io.agora.rtc2.Constants (the media cloud can't be had): only the
// constants the plug-in reads. Quality values grow as the link gets worse.
package io.agora.rtc2;

public class Constants {
    public static final int QUALITY_UNKNOWN = 0;
    public static final int QUALITY_POOR = 3;
    public static final int QUALITY_BAD = 4;

    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_DROPPED = 1;

    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;
    public static final int CONNECTION_STATE_FAILED = 5;

    public static final int AUDIO_ROUTE_EARPIECE = 1;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
    public static final int AUDIO_ROUTE_LOUDSPEAKER = 4;

    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;

    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY,
    }
}
