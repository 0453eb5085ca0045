// Stand-in for the Umeng push SDK's PushAgent and the U-Push cloud behind it (neither can be had).
// It keeps the handlers the app sets, so whoever plays the push service hands messages to them.
// register answers on the main looper with a device token derived from UMConfigure's app key and
// this device; with no app key or secret it fails. setAlias succeeds once a token exists.
package com.umeng.message;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;
    private String deviceToken = "";

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        // One agent per application, as one per app process on a device.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public synchronized void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public synchronized void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public synchronized UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public synchronized UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    /** App-start statistics go to the Umeng cloud; the stand-in keeps none. */
    public void onAppStart() {
    }

    public void register(UPushRegisterCallback callback) {
        final String appKey = UMConfigure.appKey();
        final String secret = UMConfigure.messageSecret();
        handler.post(() -> {
            if (appKey.isEmpty() || secret.isEmpty()) {
                callback.onFailure("APPKEY_OR_SECRET_MISSING", "UMConfigure.init needs an app key and message secret");
                return;
            }
            String token = deviceToken(context, appKey);
            synchronized (PushAgent.this) {
                deviceToken = token;
            }
            callback.onSuccess(token);
        });
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        handler.post(() -> {
            synchronized (PushAgent.this) {
                if (deviceToken.isEmpty()) {
                    callback.onMessage(false, "device not registered");
                    return;
                }
            }
            callback.onMessage(true, "alias " + type + "=" + alias + " bound");
        });
    }

    /** 44 hex characters of SHA-256 over the app key and this device's identity. */
    static String deviceToken(Context context, String appKey) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = context.getPackageName() + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + androidId;
        return sha256(appKey + "|" + device).substring(0, 44);
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
