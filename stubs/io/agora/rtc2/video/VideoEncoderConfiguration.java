// Stand-in for the RTC SDK's io.agora.rtc2.video.VideoEncoderConfiguration: the encoder settings
// the plug-in chooses (size, frame rate, bitrate, orientation, codec, degradation preference).
package io.agora.rtc2.video;

public class VideoEncoderConfiguration {
    public static final VideoDimensions VD_240x240 = new VideoDimensions(240, 240);

    public enum FRAME_RATE {
        FRAME_RATE_FPS_10(10);

        private final int value;

        FRAME_RATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE,
        ORIENTATION_MODE_FIXED_PORTRAIT,
    }

    public enum VIDEO_CODEC_TYPE {
        VIDEO_CODEC_GENERIC_JPEG,
    }

    public enum DEGRADATION_PREFERENCE {
        MAINTAIN_FRAMERATE,
    }

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public VideoDimensions dimensions;
    public int frameRate;
    public int bitrate;
    public ORIENTATION_MODE orientationMode;
    public VIDEO_CODEC_TYPE codecType;
    public DEGRADATION_PREFERENCE degradationPrefer;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
            ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate.getValue();
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
