// Stand-in for the Umeng common SDK's UMConfigure (the Umeng cloud can't be had): init records the
// app key and message secret that PushAgent.register later derives the device token from.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey = "";
    private static String messageSecret = "";

    private UMConfigure() {
    }

    public static synchronized void init(Context context, String appKey, String channel, int deviceType,
                                         String pushSecret) {
        UMConfigure.appKey = appKey == null ? "" : appKey.trim();
        UMConfigure.messageSecret = pushSecret == null ? "" : pushSecret.trim();
    }

    /** The app key given to init, "" before init. */
    public static synchronized String appKey() {
        return appKey;
    }

    /** The message secret given to init, "" before init. */
    public static synchronized String messageSecret() {
        return messageSecret;
    }
}
