/*
 * Tracks a registration state machine for each of five vendor push channels alongside U-Push. Each
 * VendorState holds the vendor's register action and token source. attempt runs the register
 * action, then a delayed verifyToken reads the token synchronously or, for async vendors, waits
 * for a callback or a later checkAsyncToken. Failures go through handleFailure, which schedules
 * retries on the main-thread handler until the attempt limit. All state changes take the instance
 * lock and end in setState, which emits "vendorRegistrationChanged" with the full status only when
 * a state or error actually changes.
 */
package com.ixbemex.yxgplugin.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.hihonor.push.sdk.HonorPushCallback;
import com.vivo.push.listener.IPushQueryActionListener;

import java.util.Arrays;
import java.util.List;

import org.android.agoo.honor.HonorRegister;
import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

/**
 * 厂商推送通道注册状态机。
 *
 * <p>在 U-Push 基础入口之外，按华为、小米、OPPO、vivo、荣耀分别触发厂商通道注册，
 * 并维护每个通道的重试、令牌验证与状态变化上报。所有状态变更最终通过
 * {@link PushEventDispatcher} 通知上层刷新。
 */
final class VendorPushRegistrar {

    private static final String TAG = "YxgPush";
    /**
     * With 4 attempts and the delays below, a failing channel runs attempt 1, then retries after
     * 15 s, 30 s and 60 s. After the fourth failure it is marked "failed" with no further
     * automatic retry.
     */
    private static final int MAX_ATTEMPTS = 4;
    private static final long[] RETRY_DELAYS_MS = new long[]{
            15_000L,
            30_000L,
            60_000L
    };
    /**
     * A failed channel is retried by retryFailedRegistrations only once 600,000 ms (10 minutes)
     * have passed since its last attempt.
     */
    private static final long RETRY_COOLDOWN_MS = 10 * 60 * 1000L;
    private static final long TOKEN_VERIFY_DELAY_MS = 8_000L;
    /**
     * For async vendors, a missing token is declared a failure about 18 s after the request: 8 s
     * until verifyToken, then 10 s until checkAsyncToken.
     */
    private static final long ASYNC_TOKEN_WAIT_MS = 10_000L;

    private final Context appContext;
    /**
     * All verification and retry steps are posted to the main looper and run there while holding
     * this instance's lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VendorState xiaomi;
    private final VendorState huawei;
    private final VendorState vivo;
    private final VendorState oppo;
    private final VendorState honor;
    private final List<VendorState> vendors;

    VendorPushRegistrar(Context context, PushConfig config) {
        appContext = context.getApplicationContext();
        // Xiaomi is always treated as configured, while the other vendors depend on the PushConfig
        // checks.
        xiaomi = new VendorState("xiaomi", true, false, () -> MiPushRegistar.register(
                appContext, config.xiaomiAppId, config.xiaomiAppKey
        ), () -> MiPushRegistar.getToken(appContext));
        huawei = new VendorState("huawei", config.isHuaweiConfigured(), false, () -> HuaWeiRegister.register(appContext), () -> HuaWeiRegister.getToken(appContext));
        // Vivo and honor are marked async: their token sources start a callback query and return
        // null, so verifyToken waits for onAsyncToken or checkAsyncToken.
        vivo = new VendorState("vivo", config.isVivoConfigured(), true, () -> VivoRegister.register(appContext), this::requestVivoToken);
        oppo = new VendorState("oppo", config.isOppoConfigured(), false, () -> OppoRegister.register(
                appContext, config.oppoAppKey, config.oppoAppSecret
        ), () -> OppoRegister.getToken(appContext));
        honor = new VendorState("honor", config.isHonorConfigured(), true, () -> HonorRegister.register(appContext), this::requestHonorToken);
        // This order is the iteration order for retries and for the status object.
        vendors = Arrays.asList(xiaomi, huawei, vivo, oppo, honor);
    }

    /**
     * Honor is excluded here and started separately by registerHonorAfterUmengSuccess.
     */
    synchronized void registerImmediateChannels() {
        attempt(xiaomi);
        attempt(huawei);
        attempt(vivo);
        attempt(oppo);
    }

    /**
     * 荣耀通道在 U-Push 注册成功后再发起注册。
     */
    synchronized void registerHonorAfterUmengSuccess() {
        attempt(honor);
    }

    /**
     * Resetting attempts to 0 is required, otherwise attempt would see the attempt limit reached
     * and just re-mark the channel as failed.
     */
    synchronized void retryFailedRegistrations() {
        for (final VendorState vendor : vendors) {
            if (vendor.configured
                    && "failed".equals(vendor.state)
                    && SystemClock.elapsedRealtime() - vendor.lastAttemptAtMs >= RETRY_COOLDOWN_MS) {
                vendor.attempts = 0;
                vendor.lastError = "";
                attempt(vendor);
            }
        }
    }

    synchronized JSONObject createVendorStatus() {
        final JSONObject payload = new JSONObject();
        for (final VendorState vendor : vendors) {
            final JSONObject item = new JSONObject();
            item.put("configured", vendor.configured);
            // Unconfigured channels always report "not_configured", whatever value their state
            // field holds.
            item.put("state", vendor.configured ? vendor.state : "not_configured");
            item.put("attempts", vendor.attempts);
            item.put("lastError", vendor.lastError);
            item.put("tokenMasked", vendor.tokenMasked);
            payload.put(vendor.name, item);
        }
        return payload;
    }

    /**
     * Channels in "registered", "registering" or "verifying" are skipped, so repeated calls do not
     * start parallel registrations. "pending", "retrying" and "failed" continue. The counter is
     * checked before it is incremented, so at most MAX_ATTEMPTS register actions run between
     * resets.
     */
    private synchronized void attempt(VendorState vendor) {
        if (!vendor.configured) {
            setState(vendor, "not_configured", "");
            return;
        }
        if ("registered".equals(vendor.state)
                || "registering".equals(vendor.state)
                || "verifying".equals(vendor.state)) {
            return;
        }
        if (vendor.attempts >= MAX_ATTEMPTS) {
            setState(vendor, "failed", vendor.lastError.isEmpty() ? "max_attempts_reached" : vendor.lastError);
            return;
        }

        vendor.attempts++;
        vendor.lastAttemptAtMs = SystemClock.elapsedRealtime();
        vendor.asyncToken = null;
        vendor.lastError = "";
        setState(vendor, "registering", "");

        // Any throwable from the vendor SDK becomes a normal failure with a "ClassName: message"
        // reason and goes through the retry schedule.
        try {
            vendor.registerAction.run();
        } catch (Throwable ex) {
            handleFailure(vendor, ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return;
        }
        Log.i(TAG, "Vendor push registration requested: " + vendor.name);
        setState(vendor, "verifying", "");
        // The register action only requests registration, so the token is checked after a fixed
        // delay.
        handler.postDelayed(() -> verifyToken(vendor), TOKEN_VERIFY_DELAY_MS);
    }

    private synchronized void verifyToken(VendorState vendor) {
        // Stale posts are ignored: if the channel has already left "verifying", for example after
        // an async callback, this returns.
        if (!"verifying".equals(vendor.state)) {
            return;
        }
        final String token;
        try {
            token = vendor.tokenSource.request();
        } catch (Throwable ex) {
            handleFailure(vendor, ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return;
        }
        if (token != null && !token.trim().isEmpty()) {
            markRegistered(vendor, token);
            return;
        }
        // An async vendor's empty result is expected here, so it gets a second, later check
        // instead of failing at once.
        if (vendor.async) {
            handler.postDelayed(() -> checkAsyncToken(vendor), ASYNC_TOKEN_WAIT_MS);
            return;
        }
        handleFailure(vendor, "token_not_received");
    }

    private synchronized void checkAsyncToken(VendorState vendor) {
        // If an async callback already registered the channel or reported an error, the state is
        // no longer "verifying" and this exits. Otherwise the wait counts as token_not_received.
        if (!"verifying".equals(vendor.state)) {
            return;
        }
        if (vendor.asyncToken != null && !vendor.asyncToken.trim().isEmpty()) {
            markRegistered(vendor, vendor.asyncToken);
            return;
        }
        handleFailure(vendor, "token_not_received");
    }

    /**
     * Every caller holds the instance lock. The delay index is attempts minus 1: after attempt 2
     * fails, index 1 gives 30 s. attempts is at least 1 here because attempt increments it first.
     */
    private void handleFailure(VendorState vendor, String reason) {
        vendor.lastError = reason == null || reason.isEmpty() ? "unknown_error" : reason;
        Log.e(TAG, "Vendor push registration failed: " + vendor.name + " error=" + vendor.lastError);
        if (vendor.attempts < MAX_ATTEMPTS) {
            setState(vendor, "retrying", vendor.lastError);
            final long delay = RETRY_DELAYS_MS[Math.min(vendor.attempts - 1, RETRY_DELAYS_MS.length - 1)];
            handler.postDelayed(() -> attempt(vendor), delay);
        } else {
            setState(vendor, "failed", vendor.lastError);
        }
    }

    private void markRegistered(VendorState vendor, String token) {
        vendor.tokenMasked = UmengPushManager.mask(token);
        vendor.lastError = "";
        setState(vendor, "registered", "");
        Log.i(TAG, "Vendor push registered: " + vendor.name + " token=" + vendor.tokenMasked);
    }

    /**
     * Listeners are notified only when the state or error text differs, so repeating the same
     * state sends no duplicate event.
     */
    private void setState(VendorState vendor, String nextState, String error) {
        final boolean changed = !nextState.equals(vendor.state) || !error.equals(vendor.lastError);
        vendor.state = nextState;
        vendor.lastError = error;
        if (changed) {
            emitVendorStatus();
        }
    }

    /**
     * Called while holding the lock. createVendorStatus is synchronized on the same object, which
     * is allowed because Java locks are reentrant.
     */
    private void emitVendorStatus() {
        final JSONObject payload = new JSONObject();
        payload.put("vendorChannels", createVendorStatus());
        PushEventDispatcher.emit("vendorRegistrationChanged", payload);
    }

    /**
     * 各厂商 SDK 的 Token 可能通过同步返回值或回调异步返回，因此用统一的函数式接口屏蔽差异。
     */
    private interface TokenSource {
        String request();
    }

    /**
     * Always returns null. The vivo token or error arrives later through onAsyncToken or
     * onAsyncTokenError.
     */
    private String requestVivoToken() {
        VivoRegister.getToken(appContext, new IPushQueryActionListener() {
            @Override
            public void onSuccess(String token) {
                onAsyncToken(vivo, token);
            }

            @Override
            public void onFail(Integer errorCode) {
                onAsyncTokenError(
                        vivo,
                        errorCode == null ? "unknown" : String.valueOf(errorCode)
                );
            }
        });
        return null;
    }

    private String requestHonorToken() {
        HonorRegister.getToken(appContext, new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String token) {
                onAsyncToken(honor, token);
            }

            @Override
            public void onFailure(int code, String message) {
                onAsyncTokenError(honor, code + ":" + message);
            }
        });
        return null;
    }

    /**
     * A blank token is ignored and leaves the channel in "verifying", so checkAsyncToken later
     * fails it with token_not_received.
     */
    private synchronized void onAsyncToken(VendorState vendor, String token) {
        if (!"verifying".equals(vendor.state)) {
            return;
        }
        if (token != null && !token.trim().isEmpty()) {
            markRegistered(vendor, token);
        }
    }

    /**
     * The reason gets a prefix, so a vivo error code 7 is stored as "token_query_failed:7".
     */
    private synchronized void onAsyncTokenError(VendorState vendor, String reason) {
        if (!"verifying".equals(vendor.state)) {
            return;
        }
        handleFailure(vendor, "token_query_failed:" + reason);
    }

    /**
     * Mutable registration data for one vendor, read and written only under the registrar's lock.
     * The state moves through pending, registering, verifying, retrying, registered, failed or
     * not_configured.
     */
    private static final class VendorState {
        final String name;
        final boolean configured;
        final boolean async;
        final Runnable registerAction;
        final TokenSource tokenSource;

        String state = "pending";
        int attempts;
        long lastAttemptAtMs;
        String lastError = "";
        String tokenMasked = "";
        String asyncToken;

        VendorState(String name, boolean configured, boolean async, Runnable registerAction, TokenSource tokenSource) {
            this.name = name;
            this.configured = configured;
            this.async = async;
            this.registerAction = registerAction;
            this.tokenSource = tokenSource;
        }
    }
}
