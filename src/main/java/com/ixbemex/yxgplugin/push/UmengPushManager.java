/*
 * Manages a single per-process U-Push client. It loads the push configuration, starts the SDK and
 * the vendor-channel registrar once, installs the message and click handlers, and requests a
 * device token. It also binds a user alias. The token, the alias and a "handlers enabled" flag are
 * stored in private preferences, so state reported by createState survives process restarts, while
 * the SDK-started and in-flight flags live only in memory. Registration results, and later alias
 * results, reach listeners as "registrationChanged" events through PushEventDispatcher, separately
 * from the direct ResultCallback answers.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

/**
 * 友盟 Push SDK 生命周期管理器。
 *
 * <p>负责 U-Push 初始化、handler 安装、设备令牌注册与设备别名绑定，并通过
 * {@link PushEventDispatcher}
 * 统一上报注册状态变化。
 */
final class UmengPushManager {

    private static final String TAG = "YxgPush";
    /**
     * One preferences file is shared by the instance methods and by the static
     * installHandlersIfEnabled, so the file name and keys must stay identical for both.
     */
    private static final String PREFS_NAME = "yxg_push_registration";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_HANDLERS_ENABLED = "handlers_enabled";

    private static UmengPushManager instance;
    /**
     * This flag is static and checked under the class lock, so the receiver handlers are installed
     * at most once per process, whatever instance or context triggers it.
     */
    private static boolean handlersInstalled;

    private final Context appContext;
    private final SharedPreferences preferences;

    private boolean sdkInitialized;
    /**
     * registrationInFlight stops a second register call while one is pending.
     * registrationAttempted stops repeats after a success. The failure callback clears both, so
     * the next initialize asks again. Both flags are read and written under this instance's lock.
     */
    private boolean registrationInFlight;
    private boolean registrationAttempted;
    private String lastErrorCode = "";
    private VendorPushRegistrar vendorPushRegistrar;

    /**
     * Only the application context is kept, so the singleton does not hold on to the caller's
     * context.
     */
    private UmengPushManager(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context creates the instance, and context arguments on later calls are
     * ignored.
     */
    static synchronized UmengPushManager get(Context context) {
        if (instance == null) {
            instance = new UmengPushManager(context);
        }
        return instance;
    }

    /**
     * 校验推送配置、初始化 SDK，并触发设备注册；成功/失败均通过回调上报。
     */
    void initialize(ResultCallback callback) {
        final PushConfig config;
        // A configuration failure returns CONFIG_MISSING before any SDK call, so sdkInitialized
        // stays false and a later call can try again.
        try {
            config = PushConfig.load(appContext);
        } catch (PushConfig.ConfigException ex) {
            lastErrorCode = "CONFIG_MISSING";
            Log.e(TAG, "Push configuration is incomplete: " + ex.getMissingKeys());
            callback.onResult(PushResult.failure("CONFIG_MISSING"));
            return;
        }

        final boolean firstInitialization;
        // The lock lets only one caller run UMConfigure.init and create the registrar, even if
        // initialize runs concurrently. Everything after the block runs on every call.
        synchronized (this) {
            firstInitialization = !sdkInitialized;
            if (firstInitialization) {
                UMConfigure.init(
                        appContext,
                        config.umengAppKey,
                        "cn",
                        UMConfigure.DEVICE_TYPE_PHONE,
                        config.umengMessageSecret
                );
                vendorPushRegistrar = new VendorPushRegistrar(appContext, config);
                sdkInitialized = true;
            }
        }

        // 记录已显式初始化，后续唤醒可通过此本地标记恢复同一套接收器。
        preferences.edit().putBoolean(KEY_HANDLERS_ENABLED, true).commit();
        installHandlers(appContext);

        final PushAgent pushAgent = PushAgent.getInstance(appContext);
        if (firstInitialization) {
            // Only the first initialization starts the four immediate vendor channels. The honor
            // channel waits for U-Push registration success in the register callback.
            vendorPushRegistrar.registerImmediateChannels();
            Log.i(TAG, "U-Push SDK initialized");
        }
        // Every initialize call gives failed vendor channels another chance once their cooldown
        // has passed.
        vendorPushRegistrar.retryFailedRegistrations();
        pushAgent.onAppStart();
        IncomingCallCoordinator.get(appContext).resumePendingCall();

        // The callback answers at once with the current state, so "registered" can still be false
        // here. The token result arrives later as a registrationChanged event.
        callback.onResult(PushResult.success(createState()));
        registerIfNeeded(pushAgent);
    }

    /**
     * A null context or an earlier install makes this a no-op. The class lock keeps two threads
     * from installing handlers twice.
     */
    static synchronized void installHandlers(Context context) {
        if (handlersInstalled || context == null) {
            return;
        }

        final PushAgent pushAgent = PushAgent.getInstance(context.getApplicationContext());
        final UmengPushReceiver receiver = new UmengPushReceiver();
        pushAgent.setMessageHandler(receiver.createMessageHandler());
        pushAgent.setNotificationClickHandler(receiver.createClickHandler());
        handlersInstalled = true;
        Log.i(TAG, "[PUSH][HANDLERS_INSTALLED]");
    }

    /**
     * Installs the handlers only if some earlier initialize stored the enabled flag. With no flag,
     * nothing is installed.
     */
    static void installHandlersIfEnabled(Context context) {
        if (context == null) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_HANDLERS_ENABLED, false)) {
            installHandlers(context);
        }
    }

    private void registerIfNeeded(PushAgent pushAgent) {
        // Both flags are claimed under the lock before the SDK call, so a concurrent caller that
        // arrives meanwhile returns without registering again.
        synchronized (this) {
            if (registrationInFlight || registrationAttempted) {
                return;
            }
            registrationInFlight = true;
            registrationAttempted = true;
        }

        pushAgent.register(new UPushRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                // A null token becomes an empty string, which createState then reports as not
                // registered.
                final String token = deviceToken == null ? "" : deviceToken.trim();
                synchronized (UmengPushManager.this) {
                    registrationInFlight = false;
                    lastErrorCode = "";
                }
                preferences.edit().putString(KEY_DEVICE_TOKEN, token).apply();
                final VendorPushRegistrar registrar = vendorPushRegistrar;
                if (registrar != null) {
                    // The honor channel is attempted only from here, after U-Push has returned a
                    // token.
                    registrar.registerHonorAfterUmengSuccess();
                }
                Log.i(TAG, "U-Push registration succeeded, token=" + mask(token));
                final JSONObject payload = createState();
                payload.put("success", true);
                PushEventDispatcher.emit("registrationChanged", payload);
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                synchronized (UmengPushManager.this) {
                    registrationInFlight = false;
                    registrationAttempted = false;
                    // A null or blank SDK code is stored as OPERATION_FAILED, so listeners always
                    // get a non-empty code.
                    lastErrorCode = normalizeErrorCode(errorCode);
                }
                Log.e(TAG, "U-Push registration failed, code=" + lastErrorCode);
                final JSONObject payload = createState();
                payload.put("success", false);
                payload.put("code", lastErrorCode);
                PushEventDispatcher.emit("registrationChanged", payload);
            }
        });
    }

    /**
     * 为当前设备绑定 userId 别名，重复同一别名会直接成功返回不重复调用 SDK。
     */
    void setAlias(String rawAlias, ResultCallback callback) {
        // A null or all-blank alias fails with INVALID_ALIAS without calling the SDK.
        final String alias = rawAlias == null ? "" : rawAlias.trim();
        if (alias.isEmpty()) {
            callback.onResult(PushResult.failure("INVALID_ALIAS"));
            return;
        }

        final String currentAlias = preferences.getString(KEY_ALIAS, "");
        // Compares with the last alias the SDK accepted. A match answers success with no SDK call
        // and no registrationChanged event.
        if (alias.equals(currentAlias)) {
            final JSONObject payload = new JSONObject();
            payload.put("aliasSet", true);
            payload.put("aliasType", "user_id");
            callback.onResult(PushResult.success(payload));
            return;
        }

        PushAgent.getInstance(appContext).setAlias(alias, "user_id", new UPushAliasCallback() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                if (isSuccess) {
                    // The alias is stored only after the SDK reports success, so a failed alias is
                    // sent to the SDK again on the next call.
                    preferences.edit().putString(KEY_ALIAS, alias).apply();
                    final JSONObject payload = new JSONObject();
                    payload.put("aliasSet", true);
                    payload.put("aliasType", "user_id");
                    callback.onResult(PushResult.success(payload));
                    PushEventDispatcher.emit("registrationChanged", createState());
                    return;
                }
                Log.e(TAG, "U-Push alias update failed");
                callback.onResult(PushResult.failure("OPERATION_FAILED"));
            }
        });
    }

    String getDeviceToken() {
        return preferences.getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * "registered" and "aliasSet" come from stored preferences and survive restarts. "initialized"
     * and "registrationInFlight" reflect only this process.
     */
    JSONObject createState() {
        final JSONObject payload = new JSONObject();
        final String token = getDeviceToken();
        payload.put("initialized", sdkInitialized);
        payload.put("registrationInFlight", registrationInFlight);
        payload.put("registered", !token.isEmpty());
        payload.put("deviceTokenMasked", mask(token));
        payload.put("aliasSet", !preferences.getString(KEY_ALIAS, "").isEmpty());
        payload.put("lastErrorCode", lastErrorCode);
        payload.put("vendorChannels", createVendorStatus());
        return payload;
    }

    JSONObject createVendorStatus() {
        final VendorPushRegistrar registrar = vendorPushRegistrar;
        // Until the first successful initialize creates the registrar, the vendor status is an
        // empty object.
        return registrar == null ? new JSONObject() : registrar.createVendorStatus();
    }

    /** 掩码展示令牌，避免完整敏感标识写入日志。 */
    static String mask(String value) {
        final String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            return "";
        }
        // Short values are fully hidden: "abcdefgh" gives "***", while "abcdefghijkl" gives
        // "abcd***ijkl".
        if (normalized.length() <= 8) {
            return "***";
        }
        return normalized.substring(0, 4) + "***" + normalized.substring(normalized.length() - 4);
    }

    /**
     * For example, " 1001 " becomes "1001", and null or "  " becomes OPERATION_FAILED.
     */
    private static String normalizeErrorCode(String value) {
        final String nativeCode = value == null ? "" : value.trim();
        return nativeCode.isEmpty() ? "OPERATION_FAILED" : nativeCode;
    }

    /**
     * Receives the JSONObject result of initialize or setAlias, built by PushResult.
     */
    interface ResultCallback {
        void onResult(JSONObject payload);
    }
}
