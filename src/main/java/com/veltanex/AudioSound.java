/*
 * Loads the native sound library on class initialization and exposes initSound from it.
 */
package com.veltanex;

public class AudioSound {
    static {
        System.loadLibrary("sound");
    }

    public native void initSound(String ssid, String password, String outputPath);
}
