/*
 * Loops the bundled voice_ringtone raw resource with ringtone audio attributes while holding
 * transient audio focus. start requests focus before preparing the player. On any failure it
 * releases the player, drops focus and throws IllegalStateException. stop releases the player and
 * drops focus. The player field doubles as the running flag, so repeated start calls do nothing
 * until stop.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/** Loops the incoming call ringtone while holding transient audio focus. */
final class IncomingRingtonePlayer {
    private final Context appContext;
    /**
     * Set by start and cleared by abandonAudioFocus, so it is non-null only from a start until the
     * next stop or failure.
     */
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    /** The listener focus was requested with below API level O, kept so that it can be abandoned. */
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private MediaPlayer player;

    IncomingRingtonePlayer(Context context) {
        appContext = context.getApplicationContext();
    }

    void start() {
        if (player != null) {
            return;
        }
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // The focus result is not checked, so playback goes ahead even if focus is refused. The
        // empty listeners mean later focus changes never pause the ringtone.
        requestAudioFocus();
        MediaPlayer createdPlayer = new MediaPlayer();
        try (AssetFileDescriptor descriptor = appContext.getResources().openRawResourceFd(R.raw.voice_ringtone)) {
            if (descriptor == null) {
                throw new IllegalStateException("Incoming ringtone resource is unavailable");
            }
            createdPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            createdPlayer.setLooping(true);
            createdPlayer.setDataSource(
                descriptor.getFileDescriptor(),
                descriptor.getStartOffset(),
                descriptor.getLength()
            );
            createdPlayer.prepare();
            createdPlayer.start();
            // Assigned only after playback starts, so a failed attempt leaves player null and a
            // later start can retry.
            player = createdPlayer;
        } catch (IOException | RuntimeException error) {
            createdPlayer.release();
            abandonAudioFocus();
            throw new IllegalStateException("Unable to play incoming ringtone", error);
        }
    }

    void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException ignored) {
                // The player is released below regardless of whether stopping succeeded.
            }
            player.release();
            player = null;
        }
        // Runs even when nothing is playing; a second stop is harmless because both steps check
        // for null first.
        abandonAudioFocus();
    }

    private void requestAudioFocus() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setOnAudioFocusChangeListener(focusChange -> { })
                .build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            focusListener = focusChange -> { };
            audioManager.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else if (focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        audioFocusRequest = null;
        focusListener = null;
        audioManager = null;
    }
}
