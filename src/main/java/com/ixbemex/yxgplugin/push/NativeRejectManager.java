/*
 * Sends an incoming call's reject to the app's backend without the JS page, so a reject from the
 * notification or the call screen works while the app is in the background or not running. The
 * page hands over the backend session with syncSession; it is kept in SharedPreferences so a
 * reject broadcast that starts a fresh process still has it, and clearSession forgets it (after a
 * sign-out no reject leaves the device). reject posts to "<cancelBaseUrl>/reject" on one worker
 * thread and runs the completion whether the request succeeded, failed or was never sent.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeRejectManager {
    private static final String TAG = "YxgPush";
    private static final String PREFS_NAME = "yxg_push_reject_session";
    private static final String KEY_CANCEL_BASE_URL = "cancel_base_url";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_LANGUAGE = "language";
    private static final int TIMEOUT_MS = 10000;
    private static NativeRejectManager instance;

    private final SharedPreferences preferences;
    /** One thread, so rejects leave in the order they were asked for. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static synchronized NativeRejectManager get(Context context) {
        if (instance == null) instance = new NativeRejectManager(context.getApplicationContext());
        return instance;
    }

    private NativeRejectManager(Context appContext) {
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The base URL, user id and token are needed; a blank one leaves the stored session as it was
     * and returns false. The language is optional.
     */
    boolean syncSession(String cancelBaseUrl, String userId, String apiToken, String language) {
        String baseUrl = safe(cancelBaseUrl);
        if (baseUrl.isEmpty() || safe(userId).isEmpty() || safe(apiToken).isEmpty()) return false;
        while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return preferences.edit()
                .putString(KEY_CANCEL_BASE_URL, baseUrl)
                .putString(KEY_USER_ID, safe(userId))
                .putString(KEY_API_TOKEN, safe(apiToken))
                .putString(KEY_LANGUAGE, safe(language))
                .commit();
    }

    void clearSession() {
        preferences.edit().clear().commit();
    }

    /**
     * Runs off the main thread. Without a session, or for a blank room id, nothing is sent; the
     * completion runs in every case.
     */
    void reject(String roomId, Runnable completion) {
        String baseUrl = preferences.getString(KEY_CANCEL_BASE_URL, "");
        String userId = preferences.getString(KEY_USER_ID, "");
        String apiToken = preferences.getString(KEY_API_TOKEN, "");
        String language = preferences.getString(KEY_LANGUAGE, "");
        executor.execute(() -> {
            try {
                if (baseUrl.isEmpty() || safe(roomId).isEmpty()) {
                    Log.w(TAG, "[PUSH][NATIVE_REJECT_SKIPPED] roomId=" + roomId);
                } else {
                    send(baseUrl, userId, apiToken, language, safe(roomId));
                }
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "[PUSH][NATIVE_REJECT_FAILED] roomId=" + roomId, error);
            } finally {
                if (completion != null) completion.run();
            }
        });
    }

    private static void send(String baseUrl, String userId, String apiToken, String language, String roomId)
            throws IOException {
        JSONObject body = new JSONObject();
        body.put("roomId", roomId);
        body.put("userId", userId);
        body.put("action", "reject");
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/reject").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + apiToken);
            if (!language.isEmpty()) connection.setRequestProperty("Accept-Language", language);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            InputStream response = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (response != null) response.close();
            Log.i(TAG, "[PUSH][NATIVE_REJECT_SENT] roomId=" + roomId + " status=" + code);
        } finally {
            connection.disconnect();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
