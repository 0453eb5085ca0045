/*
 * Passes the ssid and password from the caller's params to the native AudioSound routine,
 * targeting a freshly cleared sound.wav path. It then reports that path through the callback under
 * "result" if the file now exists, or an empty string if it does not.
 */
package com.ixbemex.yxgplugin.audio;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.veltanex.AudioSound;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class AudioSoundModule extends UniModule {

    private final static String TAG = "AudioSoundModule";

    private static final String ResultKey = "result";

    @UniJSMethod
    public void initSound(JSONObject params, UniJSCallback callback) {
        try {
            String ssid = params.getString("ssid");
            String password = params.getString("password");

            AudioSound audioSound = new AudioSound();
            // FileManager deletes any earlier sound.wav here, so the existence check below can
            // only see a file written by this initSound call.
            String soundFilePath = FileManager.getSoundFilePath(mUniSDKInstance.getContext());
            audioSound.initSound(ssid,password,soundFilePath);

            File file = new File(soundFilePath);
            if (file.exists()) {
                // 打印文件大小
                Log.d(TAG, "文件大小:" + file.length());
                callback.invoke(new JSONObject() {
                    {
                        put(ResultKey, soundFilePath);
                    }
                });
            } else {
                // 文件不存在
                Log.e(TAG, "文件不存在");
                callback.invoke(new JSONObject() {
                    {
                        put(ResultKey, "");
                    }
                });
            }
        } catch (Exception e) {
            // Any exception raised while reading params, building the path or generating audio
            // ends up here. The caller gets the same empty result as for a missing file, so it
            // cannot tell the two cases apart.
            Log.w(TAG, "Exception:" + e.getMessage());

            callback.invoke(new JSONObject() {
                {
                    put(ResultKey, "");
                }
            });
        }
    }

}
