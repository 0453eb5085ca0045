/*
 * Checks the push module's registration side: initialize with host meta-data, the device token and
 * alias, vendor channel status and retries, and notification permission. It also covers the
 * settings screens, the handler-installing content provider and the fallback notification. Every
 * test starts from freshPushProcess, which uses reflection to reset static singletons and flags
 * that would otherwise survive between tests in one JVM. The host prints each answer as "callback
 * PushModule.<method> <json>"; answer() and last() read the newest such line, and lastEvent()
 * picks the events sent to the listener from setEventListener.
 */
package com.ixbemex.yxgplugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixbemex.yxgplugin.PluginHostExample;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushregModuleTest {
    /**
     * Sets keys for xiaomi, vivo, oppo and honor but none for huawei, which is why
     * getVendorPushStatusReportsEachChannel expects huawei to be not_configured.
     */
    private static final String META = "push meta {\"UMENG_APPKEY\":\"key1\",\"UMENG_MESSAGE_SECRET\":\"sec1\","
            + "\"YXG_XIAOMI_APP_ID\":\"mi1\",\"YXG_XIAOMI_APP_KEY\":\"mik\",\"com.vivo.push.app_id\":\"v1\","
            + "\"com.vivo.push.api_key\":\"vk\",\"YXG_OPPO_APP_KEY\":\"ok\",\"YXG_OPPO_APP_SECRET\":\"os\","
            + "\"com.hihonor.push.app_id\":\"h1\"}";

    private PluginHostExample.Host host;

    @Before
    public void freshProcess() throws Exception {
        freshPushProcess();
        host = new PluginHostExample.Host();
    }

    /** Each test is a fresh app process: the per-process push singletons start empty. */
    static void freshPushProcess() throws Exception {
        // Nulls the instance field of each of the four singletons so the next access starts empty.
        // It also resets handlersInstalled and the dispatcher callback, and empties the static
        // DOWN set of VendorCloud so its entries do not carry over.
        for (Class<?> type : new Class<?>[]{UmengPushManager.class, IncomingCallCoordinator.class,
                NativeRejectManager.class, MicroChatPushCoordinator.class}) {
            set(type, "instance", null);
        }
        set(UmengPushManager.class, "handlersInstalled", false);
        set(PushEventDispatcher.class, "callback", null);
        ((Set<?>) field(org.android.agoo.VendorCloud.class, "DOWN").get(null)).clear();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // setAccessible lets non-public fields be read and written. Passing null as the target
        // works only because these fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private JSONObject answer(String call) throws Exception {
        host.run(call);
        // The method name is the second word: "push.PushModule getDeviceToken {}" reads the last
        // "callback PushModule.getDeviceToken" line.
        return last("callback PushModule." + call.split(" ")[1]);
    }

    /** The JSON of the last printed line that starts with the prefix. */
    private JSONObject last(String prefix) {
        // Scans from the end so the newest answer wins. The JSON starts right after the prefix and
        // one space; null is returned when nothing matches.
        for (int i = host.output().size() - 1; i >= 0; i--) {
            String line = host.output().get(i);
            if (line.startsWith(prefix + " ")) {
                return JSON.parseObject(line.substring(prefix.length() + 1));
            }
        }
        return null;
    }

    private JSONObject lastEvent(String name) {
        return lastEvent(host, name);
    }

    /** The data of the last event of that name sent to PushModule's listener, null if none. */
    static JSONObject lastEvent(PluginHostExample.Host host, String name) {
        // Listener events are printed as callbacks of setEventListener, each a JSON object with
        // "event" and "data". The newest one with the given name is returned.
        for (int i = host.output().size() - 1; i >= 0; i--) {
            String line = host.output().get(i);
            if (line.startsWith("callback PushModule.setEventListener ")) {
                JSONObject event = JSON.parseObject(line.substring(line.indexOf('{')));
                if (name.equals(event.getString("event"))) return event.getJSONObject("data");
            }
        }
        return null;
    }

    private void initialized() throws Exception {
        host.run(META);
        host.run("push.PushModule setEventListener");
        host.run("push.PushModule initialize {}");
    }

    @Test
    public void initializeRegistersAndGetDeviceTokenAnswersTheToken() throws Exception {
        host.run(META);
        JSONObject init = answer("push.PushModule initialize {}");
        assertTrue(init.getBooleanValue("success"));
        assertTrue(init.getJSONObject("data").getBooleanValue("initialized"));
        JSONObject token = answer("push.PushModule getDeviceToken {}");
        assertTrue(token.getBooleanValue("success"));
        String value = token.getJSONObject("data").getString("deviceToken");
        // The token is 44 lower-case hex characters. The mask keeps the first four and the last
        // four, since substring(40) of a 44-character string leaves four, giving for example
        // "abcd" + "***" + "wxyz".
        assertTrue(value.matches("[0-9a-f]{44}"));
        assertEquals(value.substring(0, 4) + "***" + value.substring(40),
                token.getJSONObject("data").getString("deviceTokenMasked"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                token.getJSONObject("data").getString("packageName"));
    }

    @Test
    public void initializeWithoutAppKeyAnswersConfigMissing() throws Exception {
        // UMENG_APPKEY is missing, so initialize fails with CONFIG_MISSING, no token is registered
        // and no message handler is installed.
        host.run("push meta {\"UMENG_MESSAGE_SECRET\":\"sec1\",\"YXG_XIAOMI_APP_ID\":\"mi1\",\"YXG_XIAOMI_APP_KEY\":\"mik\"}");
        JSONObject init = answer("push.PushModule initialize {}");
        assertFalse(init.getBooleanValue("success"));
        assertEquals("CONFIG_MISSING", init.getString("code"));
        assertEquals("NOT_REGISTERED", answer("push.PushModule getDeviceToken {}").getString("code"));
        assertNull(PushAgent.getInstance(RuntimeEnvironment.getApplication()).getMessageHandler());
    }

    @Test
    public void setEventListenerForwardsRegistrationAndPermissionEvents() throws Exception {
        initialized();
        // After initialize the listener has received listenerReady and a successful
        // registrationChanged. Permission state is not_determined because nothing was granted in
        // this test.
        assertTrue(lastEvent("listenerReady").getBooleanValue("listening"));
        JSONObject registration = lastEvent("registrationChanged");
        assertTrue(registration.getBooleanValue("success"));
        assertTrue(registration.getBooleanValue("registered"));
        assertEquals("not_determined", lastEvent("permissionChanged").getString("state"));
    }

    @Test
    public void getVendorPushStatusReportsEachChannel() throws Exception {
        initialized();
        // After "push time 9000" every configured channel reports registered.
        host.run("push time 9000");
        JSONObject channels = answer("push.PushModule getVendorPushStatus {}").getJSONObject("data").getJSONObject("vendorChannels");
        assertEquals("registered", channels.getJSONObject("xiaomi").getString("state"));
        assertEquals("registered", channels.getJSONObject("vivo").getString("state"));
        assertEquals("registered", channels.getJSONObject("oppo").getString("state"));
        // Honor registers only after U-Push answered with a token, which came on the first idle.
        assertEquals("registered", channels.getJSONObject("honor").getString("state"));
        assertEquals("not_configured", channels.getJSONObject("huawei").getString("state"));
        assertFalse(channels.getJSONObject("xiaomi").getString("tokenMasked").isEmpty());
    }

    @Test
    public void vendorChannelWithoutTokenRetriesThenFails() throws Exception {
        // Marks oppo and vivo down before initialize, so neither gets a token.
        host.run("push down oppo");
        host.run("push down vivo");
        initialized();
        host.run("push time 9000");
        // At 9000, oppo is retrying because no token arrived, while vivo reports a failed query
        // with its code.
        JSONObject status = lastEvent("vendorRegistrationChanged").getJSONObject("vendorChannels");
        assertEquals("retrying", status.getJSONObject("oppo").getString("state"));
        assertEquals("token_not_received", status.getJSONObject("oppo").getString("lastError"));
        assertEquals("token_query_failed:10002", status.getJSONObject("vivo").getString("lastError"));
        // By 150000 oppo has used 4 attempts and is failed, while xiaomi, which was not marked
        // down, stays registered.
        host.run("push time 150000");
        JSONObject channels = answer("push.PushModule getVendorPushStatus {}").getJSONObject("data").getJSONObject("vendorChannels");
        assertEquals("failed", channels.getJSONObject("oppo").getString("state"));
        assertEquals(4, channels.getJSONObject("oppo").getIntValue("attempts"));
        assertEquals("registered", channels.getJSONObject("xiaomi").getString("state"));
    }

    @Test
    public void setAliasBindsEachNewAliasOnce() throws Exception {
        initialized();
        assertTrue(answer("push.PushModule setAlias {\"userId\":\"u1\"}").getJSONObject("data").getBooleanValue("aliasSet"));
        assertTrue(answer("push.PushModule setAlias {\"userId\":\"u2\"}").getBooleanValue("success"));
        assertTrue(lastEvent("registrationChanged").getBooleanValue("aliasSet"));
        // The same alias again answers at once, without another registrationChanged event.
        int lines = host.output().size();
        assertTrue(answer("push.PushModule setAlias {\"userId\":\"u2\"}").getBooleanValue("success"));
        assertEquals(lines + 1, host.output().size());
    }

    @Test
    public void setAliasRejectsBlankAndUnregisteredDevice() throws Exception {
        // A blank userId gives INVALID_ALIAS. A valid one without initialize gives
        // OPERATION_FAILED.
        assertEquals("INVALID_ALIAS", answer("push.PushModule setAlias {\"userId\":\"  \"}").getString("code"));
        assertEquals("OPERATION_FAILED", answer("push.PushModule setAlias {\"userId\":\"u1\"}").getString("code"));
    }

    @Test
    public void requestNotificationPermissionGranted() throws Exception {
        assertEquals("not_determined", answer("push.PushModule getNotificationPermissionState {}").getJSONObject("data").getString("state"));
        // requestNotificationPermission only starts the request. The host's "grant" or "deny"
        // answers it, and the state then reads granted or denied.
        assertTrue(answer("push.PushModule requestNotificationPermission {}").getJSONObject("data").getBooleanValue("requested"));
        host.run("grant");
        JSONObject state = answer("push.PushModule getNotificationPermissionState {}").getJSONObject("data");
        assertTrue(state.getBooleanValue("granted"));
        assertEquals("granted", state.getString("state"));
    }

    @Test
    public void requestNotificationPermissionDenied() throws Exception {
        answer("push.PushModule requestNotificationPermission {}");
        host.run("deny");
        JSONObject state = answer("push.PushModule getNotificationPermissionState {}").getJSONObject("data");
        assertFalse(state.getBooleanValue("granted"));
        assertEquals("denied", state.getString("state"));
    }

    @Test
    public void settingsJobsStartTheSystemScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushModule module = host.module("push.PushModule");
        // Calls the module methods directly with null arguments. Each starts a system settings
        // activity, which the shadow application records in order.
        module.openNotificationSettings(null, null);
        Intent notification = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notification.getAction());
        assertEquals(app.getPackageName(), notification.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        module.openFullScreenIntentSettings(null, null);
        Intent fullScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        // The full-screen-intent screen is addressed by a package: URI, not by the
        // EXTRA_APP_PACKAGE extra used for notification settings.
        assertEquals("package:" + app.getPackageName(), fullScreen.getDataString());
    }

    @Test
    public void providerInstallsHandlersOnlyAfterAnInitialize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The provider installs no handlers until the "handlers_enabled" flag in the
        // yxg_push_registration preferences is true. Setting it up a second time after the flag is
        // set installs both the message handler and the click handler.
        Robolectric.setupContentProvider(PushHandlerInitializerProvider.class);
        assertNull(PushAgent.getInstance(app).getMessageHandler());
        app.getSharedPreferences("yxg_push_registration", Context.MODE_PRIVATE)
                .edit().putBoolean("handlers_enabled", true).commit();
        Robolectric.setupContentProvider(PushHandlerInitializerProvider.class);
        assertNotNull(PushAgent.getInstance(app).getMessageHandler());
        assertNotNull(PushAgent.getInstance(app).getNotificationClickHandler());
    }

    @Test
    public void unrecognisedNotificationFallsBackToTheDefaultNotification() throws Exception {
        initialized();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A custom message whose custom field is not a call payload produces no notification. A
        // plain notification message falls back to the default notification with its title.
        host.run("push custom {\"msg_id\":\"m0\",\"custom\":\"not a call\"}");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        host.run("push notification {\"msg_id\":\"m1\",\"title\":\"Hello\",\"text\":\"news\"}");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Hello", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
    }
}
