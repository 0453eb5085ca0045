/*
 * Plugin methods that the uni-app JS layer calls to drive push, incoming calls, micro-chat
 * notifications and permission screens. Each method first resolves a Context through getContext,
 * which reports CONTEXT_UNAVAILABLE itself, so callers only return when it gives null. The real
 * work is passed to the UmengPushManager, IncomingCallCoordinator, MicroChatPushCoordinator and
 * NativeRejectManager singletons. Answers are wrapped in PushResult success or failure envelopes.
 * Notification permission state is built from live system checks plus a stored "requested" flag,
 * and permissionChanged is broadcast through PushEventDispatcher.
 */
package com.ixbemex.yxgplugin.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public final class PushModule extends UniModule {
    /**
     * Preference file for the single flag that records that the runtime prompt was shown.
     * notificationPermissionState needs this flag to tell "denied" apart from "not_determined".
     */
    private static final String PERMISSION_PREFS = "yxg_push_permissions";
    private static final String KEY_NOTIFICATION_REQUESTED = "notification_requested";

    @UniJSMethod(uiThread = true)
    public void initialize(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // The init result goes to the caller first. The permission state is then emitted, which
        // reaches JS only if setEventListener attached a listener.
        UmengPushManager.get(context).initialize(result -> {
            invoke(callback, result);
            PushEventDispatcher.emit(PushConstants.EVENT_PERMISSION_CHANGED, notificationPermissionState(context));
        });
    }

    @UniJSMethod(uiThread = true)
    public void requestNotificationPermission(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // Below API 33 there is no runtime notification permission, so the method answers at once,
        // as it does when the permission is already granted. The answer can still carry granted
        // false if the user turned notifications off in settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            JSONObject state = notificationPermissionState(context);
            invoke(callback, PushResult.success(state));
            PushEventDispatcher.emit(PushConstants.EVENT_PERMISSION_CHANGED, state);
            return;
        }

        // requestPermissions needs an Activity, and the uni instance context may not be one.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null) {
            invoke(callback, PushResult.failure(PushConstants.ERROR_CONTEXT_UNAVAILABLE));
            return;
        }

        // The flag is stored before the prompt, so a later state check reads "denied" instead of
        // "not_determined" even if the user dismisses the dialog.
        context.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_NOTIFICATION_REQUESTED, true).apply();
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                PushConstants.NOTIFICATION_PERMISSION_REQUEST_CODE);
        // The callback fires straight after the dialog is launched, before the user answers. JS
        // has to call getNotificationPermissionState again to learn the outcome.
        JSONObject state = notificationPermissionState(context);
        state.put("requested", true);
        invoke(callback, PushResult.success(state));
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceToken(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        String token = UmengPushManager.get(context).getDeviceToken();
        // An empty token is treated as "not registered yet" rather than returned.
        if (token.isEmpty()) {
            invoke(callback, PushResult.failure(PushConstants.ERROR_NOT_REGISTERED));
            return;
        }

        // Device metadata is returned together with both the raw and the masked token.
        JSONObject data = createDeviceData(context);
        data.put("deviceToken", token);
        data.put("deviceTokenMasked", UmengPushManager.mask(token));
        invoke(callback, PushResult.success(data));
    }

    @UniJSMethod(uiThread = false)
    public void getVendorPushStatus(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        JSONObject data = new JSONObject();
        data.put("vendorChannels", UmengPushManager.get(context).createVendorStatus());
        invoke(callback, PushResult.success(data));
    }

    @UniJSMethod(uiThread = true)
    public void setAlias(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // A missing options object gives an empty string, while a missing "userId" key gives null.
        // Either value is passed to setAlias unchanged.
        String userId = options == null ? "" : options.getString("userId");
        UmengPushManager.get(context).setAlias(userId, result -> invoke(callback, result));
    }

    @UniJSMethod(uiThread = true)
    public void setEventListener(UniJSCallback callback) {
        // A null callback is ignored. Otherwise it replaces any previously attached listener.
        if (callback == null) return;
        PushEventDispatcher.attach(callback);
        JSONObject data = new JSONObject();
        data.put("listening", true);
        // This first event goes through the newly attached callback, so JS gets confirmation that
        // events now reach it.
        PushEventDispatcher.emit("listenerReady", data);
    }

    @UniJSMethod(uiThread = false)
    public void getPendingCall(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        invoke(callback, PushResult.success(IncomingCallCoordinator.get(context).getPendingCall()));
    }

    @UniJSMethod(uiThread = false)
    public void getPendingMicroChatOpen(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        invoke(callback, PushResult.success(MicroChatPushCoordinator.get(context).getPendingOpen()));
    }

    @UniJSMethod(uiThread = false)
    public void ackPendingMicroChatOpen(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // The coordinator's boolean result is turned into an envelope, with false reported as
        // OPERATION_FAILED.
        String openId = options == null ? "" : options.getString("openId");
        invoke(callback, MicroChatPushCoordinator.get(context).ackPendingOpen(openId)
                ? PushResult.success()
                : PushResult.failure(PushConstants.ERROR_OPERATION_FAILED));
    }

    @UniJSMethod(uiThread = false)
    public void getPendingMicroChatInvalidation(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        invoke(callback, PushResult.success(MicroChatPushCoordinator.get(context).getPendingInvalidation()));
    }

    @UniJSMethod(uiThread = false)
    public void ackPendingMicroChatInvalidation(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        String invalidationId = options == null ? "" : options.getString("invalidationId");
        invoke(callback, MicroChatPushCoordinator.get(context).ackPendingInvalidation(invalidationId)
                ? PushResult.success()
                : PushResult.failure(PushConstants.ERROR_OPERATION_FAILED));
    }

    @UniJSMethod(uiThread = false)
    public void syncMicroChatAccount(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        String userId = options == null ? "" : options.getString("userId");
        // A whitespace-only userId is rejected like a missing one.
        if (userId == null || userId.trim().isEmpty()) {
            invoke(callback, PushResult.failure(PushConstants.ERROR_OPERATION_FAILED));
            return;
        }
        MicroChatPushCoordinator.get(context).syncAccount(userId);
        invoke(callback, PushResult.success());
    }

    @UniJSMethod(uiThread = false)
    public void clearMicroChatPushState(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        MicroChatPushCoordinator.get(context).clearState();
        invoke(callback, PushResult.success());
    }

    @UniJSMethod(uiThread = false)
    public void setMicroChatConversationVisible(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // When options are null, or the "visible" key is missing, visible is false.
        boolean visible = options != null && options.getBooleanValue("visible");
        String userId = options == null ? "" : options.getString("userId");
        String conversationUuid = options == null ? "" : options.getString("uuid");
        // Hiding needs no identifiers, but showing needs both. For example, {visible: true,
        // userId: "u1"} with no uuid fails, while {visible: false} succeeds.
        if (visible && (isEmpty(userId) || isEmpty(conversationUuid))) {
            invoke(callback, PushResult.failure(PushConstants.ERROR_OPERATION_FAILED));
            return;
        }
        MicroChatPushCoordinator.get(context).setConversationVisible(userId, conversationUuid, visible);
        invoke(callback, PushResult.success());
    }

    @UniJSMethod(uiThread = false)
    public void consumeMicroChatConversationNotifications(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        String userId = options == null ? "" : options.getString("userId");
        String conversationUuid = options == null ? "" : options.getString("uuid");
        // Both identifiers are required here, whatever the visibility.
        if (isEmpty(userId) || isEmpty(conversationUuid)) {
            invoke(callback, PushResult.failure(PushConstants.ERROR_OPERATION_FAILED));
            return;
        }
        invoke(callback, PushResult.success(MicroChatPushCoordinator.get(context)
                .consumeConversation(userId, conversationUuid)));
    }

    @UniJSMethod(uiThread = false)
    public void ingestCallSignal(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        IncomingCallPayload payload = IncomingCallPayload.fromCanonical(options);
        // A signal that fromCanonical cannot parse is reported with its own INVALID_CALL_SIGNAL
        // code.
        if (payload == null) {
            invoke(callback, PushResult.failure("INVALID_CALL_SIGNAL"));
            return;
        }
        IncomingCallCoordinator.IngestResult result = IncomingCallCoordinator.get(context).ingestSignal(payload);
        JSONObject data = new JSONObject();
        // The ingest status is echoed with roomId, messageId and sequence, so JS can match the
        // reply to the signal it sent.
        data.put("status", result.value);
        data.put("roomId", payload.roomId);
        data.put("messageId", payload.messageId);
        data.put("sequence", payload.sequence);
        invoke(callback, PushResult.success(data));
    }

    @UniJSMethod(uiThread = false)
    public void consumePendingAction(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // Pairs with ackPendingAction, which takes the actionId from this result together with an
        // outcome.
        invoke(callback, PushResult.success(IncomingCallCoordinator.get(context).consumePendingAction()));
    }

    @UniJSMethod(uiThread = false)
    public void ackPendingAction(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        String actionId = options == null ? "" : options.getString("actionId");
        String outcome = options == null ? "" : options.getString("outcome");
        invoke(callback, IncomingCallCoordinator.get(context).ackPendingAction(actionId, outcome)
                ? PushResult.success()
                : PushResult.failure(PushConstants.ERROR_OPERATION_FAILED));
    }

    @UniJSMethod(uiThread = true)
    public void clearIncomingCall(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        String roomId = options == null ? "" : options.getString("roomId");
        IncomingCallCoordinator.get(context).clearIncomingCall(roomId);
        invoke(callback, PushResult.success());
    }

    @UniJSMethod(uiThread = false)
    public void syncRejectSession(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // A null options object short-circuits to failure without touching NativeRejectManager.
        // Any false result is reported as CONFIG_MISSING, whatever the cause.
        boolean success = options != null
                && NativeRejectManager.get(context).syncSession(
                options.getString("cancelBaseUrl"),
                options.getString("userId"),
                options.getString("apiToken"),
                options.getString("language"));
        // The call coordinator's account is synced only after the reject session is accepted, so
        // both hold the same userId.
        if (success) IncomingCallCoordinator.get(context).syncAccount(options.getString("userId"));
        invoke(callback, success
                ? PushResult.success()
                : PushResult.failure(PushConstants.ERROR_CONFIG_MISSING));
    }

    @UniJSMethod(uiThread = false)
    public void clearRejectSession(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // Mirrors syncRejectSession by clearing the reject session and the call coordinator's
        // account together.
        NativeRejectManager.get(context).clearSession();
        IncomingCallCoordinator.get(context).clearAccount();
        invoke(callback, PushResult.success());
    }

    @UniJSMethod(uiThread = false)
    public void getNotificationPermissionState(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        invoke(callback, PushResult.success(notificationPermissionState(context)));
    }

    @UniJSMethod(uiThread = true)
    public void openNotificationSettings(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // On API 26 and above the app's own notification settings page is opened by package extra.
        // Older versions fall back to the app details page, addressed by a package: URI.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(android.net.Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        invoke(callback, PushResult.success());
    }

    @UniJSMethod(uiThread = true)
    public void openFullScreenIntentSettings(JSONObject options, UniJSCallback callback) {
        Context context = getContext(callback);
        if (context == null) return;
        // Below API 34 there is no per-app full-screen intent setting, so only the "not_required"
        // state is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            invoke(callback, PushResult.success(fullScreenPermissionState(context)));
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                .setData(android.net.Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The state is read right after the settings screen launches, so it shows the value from
        // before any change the user makes there.
        invoke(callback, PushResult.success(fullScreenPermissionState(context)));
    }

    private Context getContext(UniJSCallback callback) {
        // When the module is not bound to an SDK instance, the context is null. The failure is
        // reported here so each public method only has to return.
        Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        if (context == null) {
            invoke(callback, PushResult.failure(PushConstants.ERROR_CONTEXT_UNAVAILABLE));
        }
        return context;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * appId is fixed to "android_cn". The other fields come from the package and the Build
     * constants.
     */
    private static JSONObject createDeviceData(Context context) {
        JSONObject data = new JSONObject();
        data.put("packageName", context.getPackageName());
        data.put("appId", "android_cn");
        data.put("brand", Build.BRAND);
        data.put("model", Build.MODEL);
        data.put("osVersion", "Android " + Build.VERSION.RELEASE);
        data.put("appVersion", getAppVersion(context));
        return data;
    }

    private static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName, or a package lookup failure, both give an empty string.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "";
        }
    }

    private static JSONObject notificationPermissionState(Context context) {
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean postNotificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        boolean requested = context.getSharedPreferences(PERMISSION_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_NOTIFICATION_REQUESTED, false);
        // Granted needs both the app-level toggle and, on API 33 and above, the runtime
        // permission. For example, on API 34 with the permission granted but notifications
        // switched off, granted is false. State is then "denied" if the prompt was ever shown,
        // otherwise "not_determined".
        boolean granted = notificationsEnabled && postNotificationsGranted;
        JSONObject data = new JSONObject();
        data.put("granted", granted);
        data.put("state", granted ? "granted" : (requested ? "denied" : "not_determined"));
        data.put("requested", requested);
        // Full-screen intent status is nested, so one permission query also reports it.
        data.put("fullScreenIntent", fullScreenPermissionState(context));
        return data;
    }

    private static JSONObject fullScreenPermissionState(Context context) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            // A missing NotificationManager counts as not granted.
            granted = manager != null && manager.canUseFullScreenIntent();
        }
        JSONObject data = new JSONObject();
        data.put("granted", granted);
        data.put("state", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? "not_required"
                : (granted ? "granted" : "denied"));
        return data;
    }

    private static void invoke(UniJSCallback callback, JSONObject data) {
        // Null callbacks are tolerated, so every path can call invoke without checking first.
        if (callback != null) callback.invoke(data);
    }
}
