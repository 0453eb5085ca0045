/*
 * Drives the plug-in's UniModule classes under Robolectric from a script, one line at a time. A
 * line whose first word contains a dot is a module call, resolved by reflection and fed JSON
 * arguments; any other line is a verb that plays the device, the user, a push or reject backend,
 * Wi-Fi or a UDP peer. After every line, idle drains the main looper, turns the services and
 * activities the code asked Android to start into live instances, and hands finished screens'
 * results back to every module. Global events, callback answers and verb reports are all appended
 * to one output list in order and echoed to standard out, so the transcript is what a run
 * produces.
 */
package com.ixbemex.yxgplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The start example: plays the uni-app runtime under Robolectric. Run it with
 * {@code mvn -q test -Dtest=PluginHostExample -Dcalls=FILE}; each line of FILE is a call
 * ({@code <module class> <method> [JSON]}) or a verb that plays the device, a user or a cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /**
     * All lines run on one Host, so modules created, screens left open and services still running
     * carry over from one line to the next.
     */
    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            host.run(line);
        }
    }

    /** The host: modules, the screens and services Android was asked to start, and the printed lines. */
    public static class Host {
        /**
         * Every printed line in order; the udp verb compares its size before and after to notice
         * an answer, and last reads its tail.
         */
        private final List<String> output = new ArrayList<>();
        /**
         * Keyed by the name the script used; creation order is kept, so permission and activity
         * results reach modules in the order they were first called.
         */
        private final Map<String, UniModule> modules = new LinkedHashMap<>();
        /**
         * Activities that idle started, oldest first; the last one is the screen in front.
         */
        private final List<Screen> screens = new ArrayList<>();
        /**
         * At most one instance per service class, because idle hands a new start command to a
         * running instance instead of creating another.
         */
        private final List<Service> services = new ArrayList<>();
        /**
         * Built and fully set up before the runtime instance, which wraps it; permission requests
         * and startActivityForResult calls made through it are read back from its shadow.
         */
        private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        {
            // The device plays every sound file as one second of audio.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        /**
         * Events that modules fire to the page are printed as "event <name> <params as JSON>"
         * instead of reaching any JavaScript.
         */
        private final UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("event " + eventName + " " + JSON.toJSONString(params));
            }
        };

        /**
         * Pairs the controller that drives a started activity's lifecycle with the request code it
         * was started for, or -1 when it was not started for a result.
         */
        private static class Screen {
            final ActivityController<? extends Activity> controller;
            final int requestCode;

            Screen(ActivityController<? extends Activity> controller, int requestCode) {
                this.controller = controller;
                this.requestCode = requestCode;
            }
        }

        /**
         * Blank lines and lines starting with "#" are skipped. The split limit of 3 keeps a JSON
         * argument with spaces whole: "Mod.X open [1, {\"a\": 2}]" gives the three parts "Mod.X",
         * "open" and "[1, {\"a\": 2}]". A verb instead gets everything after its first word,
         * trimmed. idle runs after each line so its effects settle before the next one.
         */
        public void run(String line) throws Exception {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts[0].contains(".")) {
                call(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            } else if (!verb(parts[0], line.substring(parts[0].length()).trim())) {
                throw new IllegalArgumentException("unknown line: " + line);
            }
            idle();
        }

        /**
         * The method is chosen by name alone: the first public method of that name that getMethods
         * reports is invoked, so overloads are not told apart. Without JSON the argument list is
         * empty; a JSON array is spread over the parameters, and any other value becomes the only
         * argument. UniJSCallback parameters get a printing callback and use up no value; each
         * other parameter takes the next value, and parameters left over once values run out stay
         * null while extra values are ignored.
         */
        private void call(String moduleName, String methodName, String json) throws Exception {
            UniModule module = module(moduleName);
            Object parsed = json == null ? new JSONArray() : JSON.parse(json);
            JSONArray values = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(List.of(parsed));
            for (Method method : module.getClass().getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Type[] types = method.getGenericParameterTypes();
                Object[] args = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == UniJSCallback.class) {
                        // The callback is labelled with the module's simple class name, not the
                        // name written in the script.
                        args[i] = callback(module.getClass().getSimpleName() + "." + methodName);
                    } else if (next < values.size()) {
                        // Round-tripping through JSON converts the value into the parameter's
                        // generic type, e.g. {"x":1} into a JSONObject or a typed bean.
                        args[i] = JSON.parseObject(JSON.toJSONString(values.get(next++)), types[i]);
                    }
                }
                method.invoke(module, args);
                return;
            }
            throw new NoSuchMethodException(moduleName + "." + methodName);
        }

        /** The module of that class, created once the way the runtime creates it. */
        @SuppressWarnings("unchecked")
        public <T extends UniModule> T module(String name) throws Exception {
            UniModule module = modules.get(name);
            if (module == null) {
                module = (UniModule) Class.forName(getClass().getPackage().getName() + "." + name)
                        .getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = instance;
                modules.put(name, module);
            }
            return (T) module;
        }

        private UniJSCallback callback(String name) {
            return new UniJSCallback() {
                /** As in the runtime, invoke answers once and releases the callback; later answers are lost. */
                private volatile boolean released;

                @Override
                public void invoke(Object data) {
                    // Printing goes through invokeAndKeepAlive so it is checked against released;
                    // released is set only afterwards, so the first invoke still prints and
                    // everything after it is dropped.
                    invokeAndKeepAlive(data);
                    released = true;
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    if (!released) {
                        print("callback " + name + " " + JSON.toJSONString(data));
                    }
                }
            };
        }

        /**
         * Synchronized because lines are printed from callbacks, the reject server's handler
         * thread and module worker threads, while the list itself is not thread-safe.
         */
        private synchronized void print(String text) {
            output.add(text);
            System.out.println(text);
        }

        /** Plays the device, a user or a cloud; false when the verb is unknown. */
        protected boolean verb(String name, String rest) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            switch (name) {
                // Answers the last permission request recorded on the host activity. The results
                // array starts at 0, which is PERMISSION_GRANTED, so grant leaves it as is and
                // deny fills it with PERMISSION_DENIED. Every module gets the result whichever one
                // asked; the list is copied so a module created during the callback cannot disturb
                // the loop.
                case "grant":
                case "deny":
                    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                    String[] permissions = request.requestedPermissions;
                    int[] results = new int[permissions.length];
                    if (name.equals("grant")) {
                        shadowOf(app).grantPermissions(permissions);
                    } else {
                        shadowOf(app).denyPermissions(permissions);
                        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                    }
                    for (UniModule module : new ArrayList<>(modules.values())) {
                        module.onRequestPermissionsResult(request.requestCode, permissions, results);
                    }
                    return true;
                // The id name is looked up in the front screen's own package first, then among the
                // platform's android ids.
                case "tap":
                    Activity screen = front();
                    int id = screen.getResources().getIdentifier(rest, "id", screen.getPackageName());
                    View view = screen.findViewById(id != 0 ? id : screen.getResources().getIdentifier(rest, "id", "android"));
                    view.performClick();
                    return true;
                // Moves the looper clock and real time forward together in 10 ms steps, so both
                // main-thread work scheduled for later and background threads make progress; "wait
                // 500" runs about fifty rounds of wall-clock time.
                case "wait":
                    long end = System.currentTimeMillis() + Long.parseLong(rest);
                    while (System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
                        idle();
                        Thread.sleep(10);
                    }
                    return true;
                // device verbs
                case "lock":
                // Lock means keyguard locked and screen not interactive; unlock means the reverse.
                case "unlock":
                    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(name.equals("lock"));
                    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(name.equals("unlock"));
                    return true;
                // mqtt verbs
                case "broker":
                    // The MQTT cloud: "broker PORT" runs a broker on 127.0.0.1:PORT, "broker stop" ends it.
                    com.ixbemex.yxgplugin.mqtt.MqttBroker.play(rest);
                    return true;
                // push verbs
                case "push": {
                    // The push cloud and the phone: "push meta {json}" sets the host app's meta-data,
                    // "push custom|notification {json}" delivers a message, "push click {json}" is a
                    // tap on its notification, "push down|up <vendor>" takes a vendor cloud off/on line,
                    // "push time <ms>" lets device time pass for the SDKs' timers.
                    String[] words = rest.split("\\s+", 2);
                    // Empty when the push verb has only one word, as in "push down" without a
                    // vendor.
                    String arg = words.length > 1 ? words[1] : "";
                    com.umeng.message.PushAgent agent = com.umeng.message.PushAgent.getInstance(app);
                    switch (words[0]) {
                        case "meta":
                            android.os.Bundle meta = new android.os.Bundle();
                            // Every value is stored as a string, and the new bundle replaces
                            // whatever meta-data the app had before.
                            JSON.parseObject(arg).forEach((key, value) -> meta.putString(key, String.valueOf(value)));
                            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
                            return true;
                        case "custom":
                        case "notification":
                        case "click":
                            org.json.JSONObject raw = new org.json.JSONObject(arg);
                            // A click keeps the message's own display_type, defaulting to
                            // "notification"; custom and notification deliveries set it to the
                            // verb itself.
                            raw.put("display_type", words[0].equals("click") ? raw.optString("display_type", "notification") : words[0]);
                            com.umeng.message.entity.UMessage message = new com.umeng.message.entity.UMessage(raw);
                            if (words[0].equals("click")) {
                                // The message goes to the handlers currently registered on the
                                // push agent, so the plug-in sees it exactly as if the SDK had
                                // delivered it.
                                agent.getNotificationClickHandler().handleMessage(app, message);
                            } else if (words[0].equals("custom")) {
                                agent.getMessageHandler().dealWithCustomMessage(app, message);
                            } else {
                                agent.getMessageHandler().dealWithNotificationMessage(app, message);
                            }
                            return true;
                        case "vendorclick":
                            // A vendor channel's notification was tapped: the vendor opens the entry activity.
                            app.startActivity(new Intent(app, com.ixbemex.yxgplugin.push.IncomingCallEntryActivity.class)
                                    .putExtra(com.umeng.message.UmengNotifyClick.EXTRA_MESSAGE, arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return true;
                        case "down":
                        case "up":
                            org.android.agoo.VendorCloud.setDown(arg, words[0].equals("down"));
                            return true;
                        case "time":
                            // Advances the main looper's clock by that many milliseconds, running
                            // whatever falls due in between.
                            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Long.parseLong(arg)));
                            return true;
                        default:
                            return false;
                    }
                }
                // calls verbs
                case "rejectserver": {
                    // The app's reject backend: "rejectserver <port>" listens on 127.0.0.1 and prints
                    // each request it gets as "server <method> <path> <auth> <body>".
                    com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                            new java.net.InetSocketAddress("127.0.0.1", Integer.parseInt(rest)), 0);
                    // Each request is handled on the server's own thread; the Authorization header
                    // is printed as given, and as "null" when absent. A 200 reply with length -1
                    // sends no body.
                    server.createContext("/", exchange -> {
                        String body = new String(exchange.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                        print("server " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                                + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
                        exchange.sendResponseHeaders(200, -1);
                        exchange.close();
                    });
                    server.start();
                    return true;
                }
                case "callnotice": {
                    // The phone's call notification: "callnotice" prints it, "callnotice fullscreen|
                    // content|reject|answer" is the system showing its call screen or the user's tap.
                    android.app.Notification notice = null;
                    // When several notifications sit on the incoming-call channel, the last one
                    // listed wins.
                    for (android.app.Notification posted : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                        if ("yxg_incoming_calls_v2".equals(posted.getChannelId())) notice = posted;
                    }
                    if (notice == null) {
                        print("callnotice none");
                        return true;
                    }
                    android.os.Bundle extras = notice.extras;
                    if (rest.isEmpty()) {
                        StringBuilder actions = new StringBuilder();
                        for (android.app.Notification.Action action : notice.actions) actions.append(" [").append(action.title).append(']');
                        print("callnotice " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | "
                                + extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " |" + actions);
                    } else if (rest.equals("fullscreen")) {
                        notice.fullScreenIntent.send();
                    } else if (rest.equals("content")) {
                        notice.contentIntent.send();
                    } else {
                        // Action 0 is taken as reject and action 1 as answer, so the notification
                        // is expected to list them in that order.
                        notice.actions[rest.equals("reject") ? 0 : 1].actionIntent.send();
                    }
                    return true;
                }
                // chat verbs
                case "shade": {
                    // The phone's notification shade: prints each notification the plug-in left there.
                    for (android.service.notification.StatusBarNotification shown
                            : app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
                        android.os.Bundle extras = shown.getNotification().extras;
                        print("notification " + shown.getId() + " " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                                + " | " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
                    }
                    return true;
                }
                case "tapnotification": {
                    // The user taps the newest notification (or the one with that id) that opens a screen.
                    android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
                    android.service.notification.StatusBarNotification tapped = null;
                    for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
                        // Only notifications that open something count. With no id the newest by
                        // post time is taken, and on equal times the later one listed wins; with
                        // an id only that notification matches.
                        if (shown.getNotification().contentIntent != null
                                && (rest.isEmpty() ? tapped == null || shown.getPostTime() >= tapped.getPostTime() : shown.getId() == Integer.parseInt(rest))) {
                            tapped = shown;
                        }
                    }
                    tapped.getNotification().contentIntent.send();
                    // Like the system shade, an auto-cancel notification goes away after its tap.
                    if ((tapped.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                        manager.cancel(tapped.getTag(), tapped.getId());
                    }
                    return true;
                }
                // rtc verbs
                case "rtc":
                    // The far side of a call: "rtc join <channel> <uid>" / "rtc leave <channel>" another
                    // device joins/leaves the channel, "rtc grant|deny" the user answers the call
                    // screen's permission prompt, "rtc terminal <roomId> [reason]" the server ends a room,
                    // "rtc press <content description>" the user taps a call-screen button.
                    return com.ixbemex.yxgplugin.rtc.RtcFarSide.play(app, front(), rest);
                // scan verbs
                case "scan":
                    // The camera sees a QR code holding the text.
                    ((com.huawei.hms.hmsscankit.ScanKitActivity) front()).onPreviewFrame(com.ixbemex.yxgplugin.camera.ScanPictures.qr(rest));
                    // Only works while a ScanKitActivity is in front; the frame is the picture
                    // ScanPictures.qr draws for the text.
                    return true;
                case "photo": {
                    // The photo picker hands back a picture file: a QR code of the text, or a blank page.
                    Activity scanner = front();
                    ShadowActivity.IntentForResult pick;
                    // Intents started for a result are consumed until the image picker's is found,
                    // so other screens the scanner opened are skipped.
                    do {
                        pick = shadowOf(scanner).getNextStartedActivityForResult();
                    } while (pick != null && !"image/*".equals(pick.intent.getType()));
                    if (pick == null) {
                        throw new IllegalStateException("no photo picker is open: tap the gallery button first");
                    }
                    // The picture is written as a PNG temp file and handed back as a file URI, the
                    // way a picker returns a chosen photo.
                    java.io.File photo = java.io.File.createTempFile("photo", ".png");
                    try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
                        com.ixbemex.yxgplugin.camera.ScanPictures.qr(rest).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                    }
                    // Counting toasts first lets the loop below notice a new message rather than
                    // an old one.
                    int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
                    shadowOf(scanner).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
                    // The screen decodes on its own thread: wait for its result or its message.
                    for (int i = 0; i < 500 && !scanner.isFinishing() && org.robolectric.shadows.ShadowToast.shownToastCount() == toasts; i++) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(10);
                    }
                    // Only a toast that appeared during this verb is printed.
                    if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
                        print("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                    }
                    return true;
                }
                case "back":
                    front().onBackPressed();
                    return true;
                // wifi verbs
                case "wifi": {
                    // The phone's Wi-Fi: "wifi scan [{ssid,bssid,level}...]" a scan finishes with these
                    // access points ("wifi scan failed": no fresh results), "wifi saved <ssid>" a saved
                    // network, "wifi join <ssid>" the phone joins it and the network becomes available,
                    // "wifi losing" / "wifi lost" / "wifi unavailable" the network goes away / is gone / is not found,
                    // "wifi show" prints the connection, process binding, callbacks and saved networks.
                    String[] words = rest.split("\\s+", 2);
                    String arg = words.length > 1 ? words[1] : "";
                    android.net.wifi.WifiManager wifi = app.getSystemService(android.net.wifi.WifiManager.class);
                    android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
                    // Copied so a callback that unregisters itself while being called does not
                    // disturb the loops below.
                    List<android.net.ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
                    android.net.wifi.WifiInfo info = wifi.getConnectionInfo();
                    // The fake network id is 100 plus the current Wi-Fi network id, clamped at 0
                    // when there is no connection (-1 gives 100); join builds its network the same
                    // way, e.g. network id 3 gives 103 both times, so show can recognise the
                    // network the process bound to as Wi-Fi.
                    android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(100 + Math.max(info.getNetworkId(), 0));
                    switch (words[0]) {
                        case "scan":
                            List<android.net.wifi.ScanResult> found = new ArrayList<>();
                            // "failed" yields no access points and a broadcast that says the
                            // results were not updated.
                            for (Object ap : arg.equals("failed") ? new JSONArray() : JSON.parseArray(arg)) {
                                com.alibaba.fastjson.JSONObject o = (com.alibaba.fastjson.JSONObject) ap;
                                // Every access point gets the same WPA2 capabilities and the 2412
                                // MHz frequency; only ssid, bssid and level come from the script.
                                found.add(org.robolectric.shadows.ShadowScanResult.newInstance(o.getString("ssid"), o.getString("bssid"), "[WPA2-PSK-CCMP][ESS]", o.getIntValue("level"), 2412));
                            }
                            shadowOf(wifi).setScanResults(found);
                            app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                                    .putExtra(android.net.wifi.WifiManager.EXTRA_RESULTS_UPDATED, !arg.equals("failed")));
                            return true;
                        case "saved":
                        case "join": {
                            android.net.wifi.WifiConfiguration saved = null;
                            for (android.net.wifi.WifiConfiguration c : wifi.getConfiguredNetworks()) {
                                // Keeps the last saved configuration whose quoted SSID matches;
                                // when none does, a new one is added and gets the id the manager
                                // assigns.
                                saved = c.SSID.equals("\"" + arg + "\"") ? c : saved;
                            }
                            if (saved == null) {
                                saved = new android.net.wifi.WifiConfiguration();
                                saved.SSID = "\"" + arg + "\"";
                                saved.networkId = wifi.addNetwork(saved);
                            }
                            // join updates the connection info first, then tells every registered
                            // callback that the network is available.
                            if (words[0].equals("join")) {
                                android.net.wifi.WifiInfo joined = org.robolectric.shadows.ShadowWifiInfo.newInstance();
                                shadowOf(joined).setSSID(arg);
                                shadowOf(joined).setNetworkId(saved.networkId);
                                shadowOf(wifi).setConnectionInfo(joined);
                                android.net.Network available = org.robolectric.shadows.ShadowNetwork.newInstance(100 + saved.networkId);
                                for (android.net.ConnectivityManager.NetworkCallback callback : callbacks) {
                                    callback.onAvailable(available);
                                }
                            }
                            return true;
                        }
                        case "losing":
                            // Each callback hears that the network will be lost in 1000 ms.
                            callbacks.forEach(callback -> callback.onLosing(network, 1000));
                            return true;
                        case "unavailable":
                            callbacks.forEach(android.net.ConnectivityManager.NetworkCallback::onUnavailable);
                            return true;
                        case "lost":
                            callbacks.forEach(callback -> callback.onLost(network));
                            return true;
                        case "show":
                            List<String> savedNames = new ArrayList<>();
                            wifi.getConfiguredNetworks().forEach(c -> savedNames.add(c.SSID.replace("\"", "")
                                    + (shadowOf(wifi).isNetworkEnabled(c.networkId) ? "(enabled)" : "")));
                            android.net.Network bound = connectivity.getBoundNetworkForProcess();
                            print("wifi connected " + info.getSSID().replace("\"", "") + " bound "
                                    + (bound == null ? "none" : bound.getNetId() == network.getNetId() ? "wifi" : "other")
                                    + " callbacks " + callbacks.size() + " saved " + savedNames);
                            return true;
                        default:
                            return false;
                    }
                }
                case "udp": {
                    // Someone on this machine sends a datagram: "udp <port> <text>" to 127.0.0.1:<port>,
                    // once the port is bound, then waits up to 2 s for the plug-in to answer it.
                    String[] words = rest.split("\\s+", 2);
                    int port = Integer.parseInt(words[0]);
                    // The kernel's UDP tables list each local port as upper-case hex after a
                    // colon, so port 5000 is searched as ":1388 ". The loop checks both IPv4 and
                    // IPv6 tables every 10 ms for up to about 2 seconds until the plug-in has
                    // bound the port.
                    String hex = String.format(":%04X ", port);
                    for (int i = 0; i < 200 && !(Files.readString(Paths.get("/proc/net/udp")) + Files.readString(Paths.get("/proc/net/udp6"))).contains(hex); i++) {
                        Thread.sleep(10);
                    }
                    int before = output.size();
                    // Without text an empty datagram is sent; the text is encoded with the
                    // platform's default charset.
                    byte[] data = words.length > 1 ? words[1].getBytes() : new byte[0];
                    try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
                        socket.send(new java.net.DatagramPacket(data, data.length, java.net.InetAddress.getByName("127.0.0.1"), port));
                    }
                    // Any new output line counts as the answer; after about 2 seconds the verb
                    // returns anyway.
                    for (int i = 0; i < 200 && output.size() == before; i++) {
                        Thread.sleep(10);
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        /** Runs the main looper, starts what the code asked Android to start, and hands back results. */
        public void idle() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            boolean changed = true;
            while (changed) {
                shadowOf(Looper.getMainLooper()).idle();
                changed = false;
                Intent intent;
                // A started service without an explicit component cannot be mapped to a class and
                // is dropped.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (intent.getComponent() == null) {
                        continue;
                    }
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // As on Android, a running service gets the new command; only a new one is created.
                    Service running = null;
                    for (Service service : services) {
                        running = service.getClass() == type ? service : running;
                    }
                    if (running == null) {
                        services.add(running = Robolectric.buildService(type, intent).create().get());
                    }
                    // The command is delivered with flags 0 and start id 1 every time.
                    running.onStartCommand(intent, 0, 1);
                    changed = true;
                }
                // A stop request destroys the running instance of that class, if any, and forgets
                // it so a later start creates a fresh one.
                while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                    for (Service service : new ArrayList<>(services)) {
                        if (intent.getComponent() != null && service.getClass().getName().equals(intent.getComponent().getClassName())) {
                            services.remove(service);
                            service.onDestroy();
                            changed = true;
                        }
                    }
                }
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent() == null) {
                        continue;
                    }
                    // The activity counts as started for a result only when the host activity's
                    // next recorded for-result request matches the intent; only then is that
                    // request consumed and its code kept, otherwise the screen gets -1.
                    ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
                    int requestCode = -1;
                    if (forResult != null && forResult.intent.filterEquals(intent)) {
                        requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
                    }
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // setup runs the new screen through create, start and resume before it joins
                    // the list.
                    screens.add(new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode));
                    changed = true;
                }
                // A finishing screen is paused, stopped and destroyed; when it was started for a
                // result, its result code and intent go to every module, as with permission
                // results.
                for (Screen screen : new ArrayList<>(screens)) {
                    Activity finished = screen.controller.get();
                    if (!finished.isFinishing()) {
                        continue;
                    }
                    screens.remove(screen);
                    screen.controller.pause().stop().destroy();
                    if (screen.requestCode >= 0) {
                        for (UniModule module : new ArrayList<>(modules.values())) {
                            module.onActivityResult(screen.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                        }
                    }
                    changed = true;
                }
            }
        }

        /**
         * The live list, not a copy, so later lines keep adding to what the caller holds.
         */
        public List<String> output() {
            return output;
        }

        /**
         * null before anything has been printed.
         */
        public String last() {
            return output.isEmpty() ? null : output.get(output.size() - 1);
        }

        /** The screen in front: the last started one still open, else the host's own activity. */
        public Activity front() {
            return screens.isEmpty() ? activity : screens.get(screens.size() - 1).controller.get();
        }

        public Activity activity() {
            return activity;
        }

        public List<Service> services() {
            return services;
        }
    }
}
