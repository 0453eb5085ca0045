/*
 * Drives the wifi modules through the host example's text commands. Lines such as "wifi.wifiModule
 * requestNetwork" call the plugin. "grant", "deny" and "wifi join", "lost" or "scan" play the user
 * and the device's wifi. "wifi show" prints the connection, the bound network, the count of
 * registered callbacks and the saved networks. Each test builds its state step by step and checks
 * the host's last printed line.
 */
package com.ixbemex.yxgplugin.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiModulesTest {
    private final PluginHostExample.Host host = new PluginHostExample.Host();

    /**
     * Lines run in the order given and only the final output line comes back, so each assertion
     * checks the last line of a sequence, usually the one printed by "wifi show".
     */
    private String run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
        return host.last();
    }

    @Test
    public void checkAndRequestPermissionsAsksForLocationUntilGranted() throws Exception {
        // The first check reports 0 and leaves a location permission request on the activity. A
        // denial keeps the answer at 0 and a grant turns it into 1.
        assertEquals("callback wifiListModule.checkAndRequestPermissions 0", run("wifi.wifiListModule checkAndRequestPermissions"));
        assertTrue(Arrays.asList(shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")));
        assertEquals("callback wifiListModule.checkAndRequestPermissions 0", run("deny", "wifi.wifiListModule checkAndRequestPermissions"));
        assertEquals("callback wifiListModule.checkAndRequestPermissions 1", run("grant", "wifi.wifiListModule checkAndRequestPermissions"));
    }

    @Test
    public void startScanReportsAccessPointsUntilCleanScan() throws Exception {
        run("wifi.wifiListModule startScan");
        // Without the location permission, startScan prints no callback at all.
        assertEquals(0, host.output().size());
        // Each scan entry comes back with level renamed to signal and its keys ordered bssid,
        // ssid, signal.
        assertEquals("callback wifiListModule.startScan [{\"bssid\":\"aa:bb:cc:00:00:01\",\"ssid\":\"Home\",\"signal\":-45},"
                        + "{\"bssid\":\"aa:bb:cc:00:00:02\",\"ssid\":\"Gu_AIToy_12\",\"signal\":-70}]",
                run("grant", "wifi.wifiListModule startScan",
                        "wifi scan [{\"ssid\":\"Home\",\"bssid\":\"aa:bb:cc:00:00:01\",\"level\":-45},"
                                + "{\"ssid\":\"Gu_AIToy_12\",\"bssid\":\"aa:bb:cc:00:00:02\",\"level\":-70}]"));
        assertEquals("callback wifiListModule.startScan null", run("wifi scan failed"));
        int printed = host.output().size();
        // After cleanScan, even a delivered scan result prints nothing, so the output count stays
        // where it was.
        run("wifi.wifiListModule cleanScan", "wifi.wifiListModule cleanScan", "wifi scan []");
        assertEquals(printed, host.output().size());
    }

    @Test
    public void requestNetworkBindsOnlyTheToyNetworkUntilItIsLosing() throws Exception {
        // Two identical requests still leave a single registered callback, as the later "callbacks
        // 1" shows.
        run("wifi.wifiModule requestNetwork {\"ssid\":\"Gu_AIToy_12\",\"password\":\"12345678\"}",
                "wifi.wifiModule requestNetwork {\"ssid\":\"Gu_AIToy_12\",\"password\":\"12345678\"}");
        // Joining another network saves it but binds nothing. Joining the requested network binds
        // the process to wifi.
        assertEquals("wifi connected Home bound none callbacks 1 saved [Home]", run("wifi join Home", "wifi show"));
        assertEquals("wifi connected Gu_AIToy_12 bound wifi callbacks 1 saved [Home, Gu_AIToy_12]",
                run("wifi join Gu_AIToy_12", "wifi show"));
        // A losing notice drops the binding, but the callback stays registered until
        // unregisterNetworkCallback brings the count to 0.
        assertEquals("wifi connected Gu_AIToy_12 bound none callbacks 1 saved [Home, Gu_AIToy_12]", run("wifi losing", "wifi show"));
        // A network gone without a losing notice lets go of the binding too.
        assertEquals("wifi connected Gu_AIToy_12 bound none callbacks 1 saved [Home, Gu_AIToy_12]",
                run("wifi join Gu_AIToy_12", "wifi lost", "wifi show"));
        assertEquals("wifi connected Gu_AIToy_12 bound none callbacks 0 saved [Home, Gu_AIToy_12]",
                run("wifi.wifiModule unregisterNetworkCallback", "wifi show"));
    }

    @Test
    public void disconnectWifiForgetsOnlyTheToyNetworkAndEnablesAnother() throws Exception {
        // Disconnecting while on Home leaves Home saved, while disconnecting on the toy network
        // removes it and marks Home enabled.
        run("wifi join Home", "wifi.wifiModule disconnectWifi");
        assertEquals("wifi connected Home bound none callbacks 0 saved [Home]", run("wifi show"));
        assertEquals("wifi connected Gu_AIToy_12 bound none callbacks 0 saved [Home(enabled)]",
                run("wifi join Gu_AIToy_12", "wifi.wifiModule disconnectWifi", "wifi show"));
    }

    @Test
    public void networkBinderBindsOnceThenRestoresTheDefault() throws Exception {
        // A bind requested before any wifi joins takes effect once Home joins. If the network
        // turns out unavailable, nothing is bound.
        assertEquals("wifi connected Home bound wifi callbacks 0 saved [Home]",
                run("wifi.networkBinder bindToWifiNetwork", "wifi join Home", "wifi show"));
        assertEquals("wifi connected Home bound none callbacks 0 saved [Home]",
                run("wifi.networkBinder restoreDefaultNetwork", "wifi show"));
        assertEquals("wifi connected Home bound none callbacks 0 saved [Home]",
                run("wifi.networkBinder bindToWifiNetwork", "wifi unavailable", "wifi show"));
    }
}
