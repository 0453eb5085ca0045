/*
 * Creates a MediaPlayer that plays the bundled voice_ringtone raw resource in a loop on a chosen
 * stream, and tears such a player down. The caller owns the returned player and must pass it to
 * stop() to release it.
 */
package com.ixbemex.yxgplugin.rtc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/** Looping playback of the bundled ringtone resource. */
final class RtcRingtonePlayer {
    private RtcRingtonePlayer() {
    }

    static MediaPlayer startLooping(Context context, int audioStreamType) {
        MediaPlayer player = new MediaPlayer();
        // The resource descriptor is closed when this block exits, whether or not playback
        // started.
        try (AssetFileDescriptor descriptor =
                context.getResources().openRawResourceFd(R.raw.voice_ringtone)) {
            if (descriptor == null) {
                throw new IllegalStateException("RTC ringtone resource is unavailable");
            }
            // Stream type and looping are set before prepare, while the player is still idle.
            player.setAudioStreamType(audioStreamType);
            player.setLooping(true);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            player.prepare();
            player.start();
            return player;
        } catch (IOException | RuntimeException error) {
            player.release();
            throw new IllegalStateException("Unable to play the RTC ringtone", error);
        }
    }

    static void stop(MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (RuntimeException ignored) {
            // Release is still required when stop is called before playback starts.
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
            // A release failure must not mask the caller's shutdown reason.
        }
    }
}
