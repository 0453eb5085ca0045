/*
 * Builds the absolute path of sound.wav in a Download directory and deletes any file already
 * there. Up to Android 10 (Q) it uses the shared external storage Download folder; later versions
 * use the app-specific external downloads directory.
 */
package com.ixbemex.yxgplugin.audio;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class FileManager {
    private static final String DOWNLOAD = "Download";

    public static String getSoundFilePath(Context context) {
        String filePath;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            filePath = new File(Environment.getExternalStorageDirectory(), DOWNLOAD).getPath();
        } else {
            filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        File file = new File(filePath, "sound.wav");
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }


}
