/*
 * Binds the whole app process to a Wi-Fi network when one becomes available, and removes that
 * binding on request. bindToWifiNetwork cancels any pending request and then asks the system for a
 * Wi-Fi network. The first onAvailable binds the process and unregisters the callback, and
 * onUnavailable also unregisters it. The static activeNetworkCallback keeps the one pending
 * request across module instances, so restoreDefaultNetwork can cancel it before clearing the
 * binding.
 */
package com.ixbemex.yxgplugin.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class networkBinder extends UniModule {
    // 类级别的静态变量，确保只有一个活动回调
    private static ConnectivityManager.NetworkCallback activeNetworkCallback;

    @UniJSMethod
    public void bindToWifiNetwork() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 先注销之前可能存在的回调
        if (activeNetworkCallback != null) {
            // Cancels a request still pending from an earlier call, so at most one is outstanding.
            connectivityManager.unregisterNetworkCallback(activeNetworkCallback);
            activeNetworkCallback = null;
        }

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        ConnectivityManager.NetworkCallback newCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d("Network", "Wi-Fi available, trying to bind");
                try {
                    // After binding, sockets the process opens use this network rather than the
                    // system default.
                    connectivityManager.bindProcessToNetwork(network);
                    Log.d("Network", "Binding successful");
                    // Unregistering after the first success means later Wi-Fi changes do not
                    // rebind. If binding throws, the callback stays registered and a later
                    // onAvailable can try again.
                    connectivityManager.unregisterNetworkCallback(this);
                    activeNetworkCallback = null; // 明确设为null
                } catch (Exception e) {
                    Log.e("Network", "Binding failed: " + e.getMessage());
                }
            }

            @Override
            public void onUnavailable() {
                Log.d("Network", "Network unavailable");
                connectivityManager.unregisterNetworkCallback(this);
                activeNetworkCallback = null; // 明确设为null
            }
        };

        try {
            // Set before the request, since onAvailable may run (and clear it) before the request
            // returns. A SecurityException clears it again, so nothing needs unregistering later.
            activeNetworkCallback = newCallback;
            connectivityManager.requestNetwork(networkRequest, newCallback);
        } catch (SecurityException e) {
            activeNetworkCallback = null;
            Log.e("Network", "Permission denied: " + e.getMessage());
        }
    }

    @UniJSMethod
    public void restoreDefaultNetwork() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mUniSDKInstance.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // 先注销之前可能存在的回调
        if (activeNetworkCallback != null) {
            connectivityManager.unregisterNetworkCallback(activeNetworkCallback);
            activeNetworkCallback = null;
        }

        try {
            // Passing null removes the binding so traffic follows the system default network
            // again; this runs even when no request was pending.
            connectivityManager.bindProcessToNetwork(null);
            Log.d("Network", "API 23+ network reset");
        } catch (Exception e) {
            Log.e("Network", "Reset failed: " + e.getMessage());
        }
    }
}
