/*
 * Manages the app's link to a device hotspot whose SSID contains SSID_PREFIX. requestNetwork
 * registers one Wi-Fi network callback. It binds the process to a network that becomes available
 * only when the current connection's SSID contains the prefix, and it clears the binding when a
 * network is losing or lost. disconnectWifi works only while connected to such a hotspot: it
 * unbinds the process and tries to delete the saved hotspot entry. If that succeeds, it
 * disconnects and switches to the first saved network without the prefix; otherwise it just
 * disconnects. Both paths create the managers lazily and share them.
 */
package com.ixbemex.yxgplugin.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.List;

public class wifiModule extends UniModule {
    private static final String TAG = wifiModule.class.getName();
    /**
     * Matched with contains, so any SSID holding this text qualifies, and the double quotes that
     * getSSID puts around names do not get in the way.
     */
    private static final String SSID_PREFIX = "Gu_AIToy";

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @UniJSMethod(uiThread = true)
    public void unregisterNetworkCallback() {
        // Both are null until requestNetwork has run, so an earlier call does nothing.
        if (connectivityManager == null || networkCallback == null) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(networkCallback);
        // Cleared, so a second call does not unregister it again.
        networkCallback = null;
    }

    @UniJSMethod(uiThread = true)
    public void disconnectWifi() {
        try {
            Context ctx = mUniSDKInstance.getContext();
            if (wifiManager == null) {
                wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return;
            }
            // When not on a prefixed hotspot, the method returns without unbinding or
            // disconnecting anything.
            if (!wifiInfo.getSSID().contains(SSID_PREFIX)) {
                return;
            }

            // 1. 解除网络绑定
            connectivityManager.bindProcessToNetwork(null);

            // 2. 尝试真正取消保存连接
            int networkId = wifiInfo.getNetworkId();
            // The result chooses the path below: switch to another saved network, or plain
            // disconnect.
            boolean forgetSuccess = forgetNetwork(wifiManager, networkId);

            if (forgetSuccess) {
                // 3. 断开当前wifi并重新扫描 刷新wifi网络 如果不刷新可能会连上之前保存过的
                disconnectCurWifi();
                // 4. 连接到第一个不是设备热点的已保存网络
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                // getConfiguredNetworks may return null here. Entries are checked in list order,
                // so for saved networks "Gu_AIToy_1", "Home", "Office" only "Home" is enabled, and
                // passing true asks the system to connect to it.
                if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
                    for (WifiConfiguration config : configuredNetworks) {
                        if (!config.SSID.contains(SSID_PREFIX)) {
                            wifiManager.enableNetwork(config.networkId, true);
                            break;
                        }
                    }
                }
            } else {
                // 3. 回退到普通断开连接
                boolean disconnectSuccess = wifiManager.disconnect();
                // The result of disconnect is only logged; the method reports nothing back to the
                // page.
                Log.d(TAG, "[disconnectWifi]:Disconnect wifi:" + disconnectSuccess);
            }

        } catch (Exception e) {
            // Any failure, such as a SecurityException from a Wi-Fi call, is logged and the method
            // returns quietly.
            Log.d(TAG, "[disconnectWifi]:Error=" + e);
        }
    }

    // 断开当前设备热点并扫描一次以刷新wifi状态
    private void disconnectCurWifi() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        if (!wifiInfo.getSSID().contains(SSID_PREFIX)) {
            return;
        }
        // Disconnecting and then scanning refreshes the system's list of networks before another
        // network is enabled.
        wifiManager.disconnect();
        wifiManager.startScan();
    }

    /**
     * 尝试真正取消保存的网络
     */
    private boolean forgetNetwork(WifiManager wifiManager, int networkId) {
        // The first path counts as success only when removeNetwork returns true; a false result or
        // an exception falls through to the reflective path.
        try {
            // 方法1：使用标准API
            wifiManager.disableNetwork(networkId);
            if (wifiManager.removeNetwork(networkId)) {
                wifiManager.saveConfiguration();
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "[forgetNetwork] standard method failed: " + e);
        }

        // 方法2：通过反射调用隐藏的 forget 方法
        try {
            // Calls the hidden forget(int, ActionListener) with a null listener and returns true
            // as soon as invoke returns, without waiting for the outcome.
            Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
            Method forgetMethod = wifiManager.getClass().getDeclaredMethod(
                    "forget", int.class, actionListenerClass);
            forgetMethod.setAccessible(true);
            forgetMethod.invoke(wifiManager, networkId, null);
            return true;
        } catch (ClassNotFoundException e) {
            try {
                // Only on ClassNotFoundException is the lookup retried with the class name written
                // with a dot; any other failure returns false.
                Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager.ActionListener");
                Method forgetMethod = wifiManager.getClass().getDeclaredMethod(
                        "forget", int.class, actionListenerClass);
                forgetMethod.setAccessible(true);
                forgetMethod.invoke(wifiManager, networkId, null);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestNetwork() {
        //1. 连接wifi并绑定活动网络，只获取指定名称的wifi活动网络
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) mUniSDKInstance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (wifiManager == null) {
            wifiManager = (WifiManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        //构建wifi网络请求
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .clearCapabilities()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI) //wifi网络请求
                .build();
        // A callback from an earlier call is unregistered before it is replaced.
        unregisterNetworkCallback();
        // 活动网络连接请求的监听联动
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(TAG, "onAvailable");
                // 只有指定的名称，才绑定进程
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return;
                }
                if (wifiInfo.getSSID().contains(SSID_PREFIX)) {
                    connectivityManager.bindProcessToNetwork(network);
                    Log.d(TAG, "Already bind network for app process");
                }
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.d(TAG, "onLosing");
                // Clears the binding whichever network is losing.
                connectivityManager.bindProcessToNetwork(null);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d(TAG, "onLost");
                // A network lost without a losing notice still clears the binding to it.
                if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                    connectivityManager.bindProcessToNetwork(null);
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d(TAG, "onUnavailable");
            }
        };
        // 监听wifi网络
        Log.d(TAG, "step3：连接wifi");
        // registerNetworkCallback only listens; it does not ask the system to connect. Callbacks
        // fire for every matching Wi-Fi network until unregisterNetworkCallback runs.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }
}
