/*
 * Starts the UDP module through the host example's text commands, sends two datagrams to its port
 * and expects one callback per datagram carrying that datagram's text, in arrival order. It then
 * releases the module and retries binding the same port until it succeeds, proving release frees
 * the socket.
 */
package com.ixbemex.yxgplugin.udp;

import static org.junit.Assert.assertEquals;

import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.net.DatagramSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiUdpTest {
    @Test
    public void startAnswersEachDatagramAndReleaseFreesThePort() throws Exception {
        PluginHostExample.Host host = new PluginHostExample.Host();
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // module can bind that port itself.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        host.run("udp.UdpModule start {\"port\":" + port + "}");
        host.run("udp " + port + " hello");
        host.run("udp " + port + " second");
        assertEquals(List.of("callback UdpModule.start {\"result\":\"hello\"}", "callback UdpModule.start {\"result\":\"second\"}"),
                host.output());
        host.run("udp.UdpModule release");
        // The receiving thread lets go of the port as its blocked receive ends.
        for (int i = 0; ; i++) {
            try {
                new DatagramSocket(port).close();
                break;
            } catch (BindException e) {
                // After 101 failed binds, with 10 ms sleeps between them, about one second has
                // passed, and the last BindException fails the test.
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }
}
