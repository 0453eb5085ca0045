/*
 * Runs the MQTT module against an in-process moquette broker that is started on a free local port
 * before each test and stopped after it. Calls go through the example host as "mqtt.MqttModule
 * METHOD JSON", and the module's events come back as "event TYPE" output lines. Failures that
 * produce no event are read from the MqttService log tag. Events arrive from the client's own
 * threads, so await polls the output while idling the host. The broker's client list shows whether
 * a connection really opened or closed.
 */
package com.ixbemex.yxgplugin.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixbemex.yxgplugin.PluginHostExample;
import com.ixbemex.yxgplugin.mqtt.event.EventManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MqttModuleTest {
    private final PluginHostExample.Host host = new PluginHostExample.Host();
    private int port;

    @Before
    public void startBroker() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so the broker can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host.run("broker " + port);
    }

    @After
    public void stop() throws Exception {
        host.run("mqtt.MqttModule stopMqttService");
        // The EventManager instance is shared by all tests, so without this each test's module
        // would keep receiving later tests' events.
        EventManager.getInstance().removeListener(host.module("mqtt.MqttModule"));
        host.run("broker stop");
    }

    private void call(String method, String json) throws Exception {
        host.run("mqtt.MqttModule " + method + " " + json);
    }

    private void connect(int toPort) throws Exception {
        // Two topics in subScribes plus subTopic give three subscriptions, each announced by its
        // own subscribe event.
        call("connectMQTT", "{\"brokerUrl\":\"tcp://127.0.0.1:" + toPort + "\",\"clientId\":\"phone\",\"username\":\"u\","
                + "\"password\":\"p\",\"subTopic\":\"dev/status\",\"subScribes\":[\"dev/a\",\"dev/b\"]}");
    }

    /** Waits until an event line starting with {@code start} and holding {@code part} is printed. */
    private void await(String start, String part) throws Exception {
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the host each round so
        // posted events get printed.
        for (int i = 0; i < 500; i++) {
            host.idle();
            for (String line : host.output()) {
                if (line.startsWith(start) && line.contains(part)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + start + " " + part + " in " + host.output());
    }

    private boolean logged(String text) {
        // Only lines logged under MqttService's class name count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MqttService.class.getName())) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void connectMQTTConnectsAndSubscribesItsTopics() throws Exception {
        connect(port);
        await("event connected ", "\"data\":0");
        await("event subscribe ", "dev/a");
        await("event subscribe ", "dev/b");
        await("event subscribe ", "dev/status");
        // The broker sees exactly one client, with the id sent in connect.
        assertEquals(java.util.List.of("phone"), MqttBroker.clients());
    }

    @Test
    public void subscribeAddsATopicWhileConnected() throws Exception {
        connect(port);
        await("event subscribe ", "dev/status");
        call("subscribe", "{\"subTopic\":\"dev/c\"}");
        await("event subscribe ", "dev/c");
        call("publishMessage", "{\"pubTopic\":\"dev/c\",\"pubContent\":\"to c\"}");
        // The message goes out to the broker and returns on the subscribed topic as an event named
        // after that topic.
        await("event dev/c ", "\"data\":\"to c\"");
    }

    @Test
    public void publishMessageComesBackOnEachSubscribedTopic() throws Exception {
        connect(port);
        await("event subscribe ", "dev/status");
        call("publishMessage", "{\"pubTopic\":\"dev/a\",\"pubContent\":\"hello a\"}");
        call("publishMessage", "{\"pubTopic\":\"dev/b\",\"pubContent\":\"你好 b\"}");
        await("event dev/a ", "\"data\":\"hello a\"");
        await("event dev/b ", "\"data\":\"你好 b\"");
    }

    @Test
    public void disconnectedMQTTLeavesTheBroker() throws Exception {
        connect(port);
        await("event subscribe ", "dev/status");
        call("disconnectedMQTT", "");
        // Polls up to 200 × 10 ms for the broker to drop the client.
        for (int i = 0; i < 200 && !MqttBroker.clients().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(MqttBroker.clients().isEmpty());
        call("publishMessage", "{\"pubTopic\":\"dev/a\",\"pubContent\":\"late\"}");
        // After disconnecting, a publish is only logged as not connected.
        assertTrue(logged("Cannot publish, not connected"));
    }

    @Test
    public void startServiceRunsTheServiceWithoutConnecting() throws Exception {
        call("startService", "");
        // startService runs the service but opens no connection, so the broker stays empty.
        assertEquals(1, host.services().size());
        assertTrue(host.services().get(0) instanceof MqttService);
        assertTrue(MqttBroker.clients().isEmpty());
    }

    @Test
    public void stopMqttServiceEndsTheServiceAndItsConnection() throws Exception {
        connect(port);
        await("event subscribe ", "dev/status");
        call("stopMqttService", "");
        assertTrue(host.services().isEmpty());
        // Stopping the service leaves a disconnected event with data 0 as the last output.
        assertTrue(host.last().startsWith("event disconnected ") && host.last().contains("\"data\":0"));
        for (int i = 0; i < 200 && !MqttBroker.clients().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(MqttBroker.clients().isEmpty());
    }

    @Test
    public void publishErrorsAreAnsweredByTheServiceLog() throws Exception {
        call("publishMessage", "{\"pubTopic\":\"dev/a\",\"pubContent\":\"early\"}");
        assertTrue(logged("Cannot publish, not connected"));
        connect(port);
        await("event subscribe ", "dev/status");
        // An empty topic is logged as a failed publish.
        call("publishMessage", "{\"pubTopic\":\"\",\"pubContent\":\"x\"}");
        assertTrue(logged("Publish failed"));
    }

    @Test
    public void connectFailsWithoutBrokerOrNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the module skips connecting; the real network is kept so it can
        // be restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        connect(port);
        assertTrue(logged("Network not reachable, skipping connect"));
        assertFalse(host.output().toString().contains("event connected"));

        shadowOf(cm).setActiveNetworkInfo(network);
        host.run("broker stop");
        connect(port);
        // With the broker down, the connect attempt ends in a disconnected event with data 1.
        await("event disconnected ", "\"data\":1");

        // Once the broker is back a new connect goes through; subScribes may be left out.
        host.run("broker " + port);
        call("connectMQTT", "{\"brokerUrl\":\"tcp://127.0.0.1:" + port + "\",\"clientId\":\"phone\",\"username\":\"u\","
                + "\"password\":\"p\",\"subTopic\":\"dev/status\"}");
        await("event subscribe ", "dev/status");
    }

    @Test
    public void connectAfterALostConnectionReplacesTheReconnectingClient() throws Exception {
        connect(port);
        await("event subscribe ", "dev/status");
        // "broker PORT" stops the running broker before starting a new one, so the connected
        // client loses its connection.
        host.run("broker " + port);
        connect(port);
        await("event connected ", "\"data\":0");
        // Gives the old client time in which it would log a reconnect if it were still alive.
        host.run("wait 2500");
        // The old client, closed, no longer reconnects and takes the session over.
        assertFalse(logged("Reconnected to"));
    }

    @Test
    public void listenersMayRemoveThemselvesWhileAnEventIsHandedOut() {
        java.util.List<String> got = new java.util.ArrayList<>();
        // An array lets each lambda reach its own listener so it can remove it.
        com.ixbemex.yxgplugin.mqtt.event.EventListener[] listeners = new com.ixbemex.yxgplugin.mqtt.event.EventListener[2];
        for (int i = 0; i < 2; i++) {
            int index = i;
            listeners[i] = event -> {
                got.add(event.getType());
                EventManager.getInstance().removeListener(listeners[index]);
            };
            EventManager.getInstance().addListener(listeners[i]);
        }
        // Both listeners get the event even though each removes itself during dispatch; the
        // removal also keeps them from leaking into other tests.
        EventManager.emitEvent("connected", 0);
        assertEquals(java.util.List.of("connected", "connected"), got);
    }
}
