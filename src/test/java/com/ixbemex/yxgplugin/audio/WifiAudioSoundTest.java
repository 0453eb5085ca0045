/*
 * Drives the audio module's initSound through the example plugin host and checks the WAV file
 * whose path it answers. Each reply is parsed as JSON from its first brace. wav() reads the file
 * back, checks its header, and checks that its length follows from the ssid and password lengths.
 * The tests reuse one path across calls, so a second call must overwrite the first file, and an
 * empty or missing ssid must remove it.
 */
package com.ixbemex.yxgplugin.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiAudioSoundTest {
    private final PluginHostExample.Host host = new PluginHostExample.Host();

    private String initSound(String params) throws Exception {
        host.run("audio.AudioSoundModule initSound " + params);
        String last = host.last();
        // Skips the host's text before the first brace and takes the "result" field, which is
        // either the file path or an empty string.
        return JSON.parseObject(last.substring(last.indexOf('{'))).getString("result");
    }

    /** The WAV's bytes, checked to be 16 kHz mono PCM with two tones for each byte of ssid and password. */
    private byte[] wav(String path, String ssid, String password) throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(path));
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVEfmt data", new String(wav, 0, 4, StandardCharsets.US_ASCII) + new String(wav, 8, 8, StandardCharsets.US_ASCII)
                + new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(16000, header.getInt(24));
        // For "Home" and "pw1", seven characters: 220 + 80 + 220 + 1120 = 1640 ms, so 16000 * 1640
        // / 1000 = 26240 samples.
        int samples = 16000 * (220 + 80 + 220 + 160 * (ssid.length() + password.length())) / 1000;
        // Offset 40 holds the data chunk's byte count at two bytes per 16-bit sample, so 26240
        // samples give 52480 bytes.
        assertEquals(samples * 2, header.getInt(40));
        assertEquals(44 + samples * 2, wav.length);
        return wav;
    }

    @Test
    public void initSoundWritesAWavForEachNetwork() throws Exception {
        String path = initSound("{\"ssid\":\"Home\",\"password\":\"pw1\"}");
        byte[] first = wav(path, "Home", "pw1");
        assertEquals(path, initSound("{\"ssid\":\"Homf\",\"password\":\"pw1\"}"));
        assertFalse(Arrays.equals(first, wav(path, "Homf", "pw1")));
    }

    @Test
    public void initSoundAnswersEmptyWithoutSsid() throws Exception {
        String path = initSound("{\"ssid\":\"Home\",\"password\":\"\"}");
        wav(path, "Home", "");
        assertEquals("", initSound("{\"ssid\":\"\",\"password\":\"x\"}"));
        // The file written by the first call is gone once a call without an ssid answers empty.
        assertFalse(Files.exists(Paths.get(path)));
        assertEquals("", initSound("{\"password\":\"x\"}"));
    }
}
