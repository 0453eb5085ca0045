/*
 * Scans for nearby Wi-Fi access points, hands each scan's list to a JS callback, and checks or
 * requests location permission. startScan stores the callback and, once fine location is granted,
 * registers a broadcast receiver for scan results before starting the scan. The receiver maps each
 * result to ssid, bssid and signal and invokes the callback, keeping it alive for later
 * broadcasts. cleanScan unregisters the receiver; the callback and WifiManager are shared fields
 * that each startScan overwrites.
 */
package com.ixbemex.yxgplugin.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class wifiListModule extends UniModule {
    private static final String TAG = wifiListModule.class.getName();
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1001;

    private WifiManager wifiManager;
    private BroadcastReceiver wifiScanReceiver;
    private UniJSCallback callback;  // 用于向 JS 传递数据的回调函数

    @UniJSMethod
    public void startScan(UniJSCallback callback) {
        // Stored before the permission check, so any broadcast received later goes to the newest
        // callback.
        this.callback = callback;
        Context context = mUniSDKInstance.getContext();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Check permissions and request if necessary
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permissions not granted, request them
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            // With permission missing, the system dialog is shown and no receiver or scan is set
            // up in this call; the page must call startScan again once permission is granted.
            return;
        }
        // Initialize Wi-Fi scan receiver and start scanning
        initWifiScanReceiver();
        // The receiver is registered before the scan starts, so the results broadcast cannot
        // arrive unheard.
        startWifiScan();
    }

    private void initWifiScanReceiver() {
        // Unregister previous receiver if it exists
        if (wifiScanReceiver != null) {
            // Unregistering before replacing keeps a single receiver registered across repeated
            // startScan calls.
            mUniSDKInstance.getContext().unregisterReceiver(wifiScanReceiver);
        }
        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // false means the scan produced no new results; the callback then gets null
                // instead of a list.
                boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                if (success) {
                    // Success; handle scan results
                    handleScanResults();
                } else {
                    // Failure; report an empty result to the JS callback
                    if (callback != null) {
                        callback.invokeAndKeepAlive(null);
                    }
                }
            }
        };

        // Register the wifiScanReceiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mUniSDKInstance.getContext().registerReceiver(wifiScanReceiver, intentFilter);
    }

    private void handleScanResults() {
        // These are the latest results the system holds, which can include results from scans
        // started elsewhere.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<Map<String, Object>> wifiList = new ArrayList<>();

        for (ScanResult result : scanResults) {
            // Process scan results and add them to the wifiList
            Map<String, Object> wifiData = new HashMap<>();
            wifiData.put("ssid", result.SSID);
            wifiData.put("bssid", result.BSSID);
            // level is the signal strength in dBm, so -45 is stronger than -80.
            wifiData.put("signal", result.level);
            wifiList.add(wifiData);
        }

        // Call the JS callback with the scan results
        if (callback != null) {
            // Kept alive because every later results broadcast, including those from scans started
            // by others, invokes it again while the receiver is registered.
            callback.invokeAndKeepAlive(wifiList);
        }
    }

    private void startWifiScan() {
        // Perform Wi-Fi scan
        if (!wifiManager.isWifiEnabled()) {
            // Enable Wi-Fi if it is disabled
            wifiManager.setWifiEnabled(true);
        }
        // The return value is ignored; results arrive only through the receiver.
        wifiManager.startScan();
    }

    @UniJSMethod
    public void cleanScan() {
        // Unregister the Wi-Fi scan receiver when no longer needed
        if (wifiScanReceiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(wifiScanReceiver);
            // Cleared so a later startScan or cleanScan does not unregister it again, which would
            // throw IllegalArgumentException.
            wifiScanReceiver = null;
        }
    }

    @UniJSMethod
    public void checkAndRequestPermissions(UniJSCallback callback) {
        // requestPermissions does not wait for the user, so 0 means only "not granted at call
        // time", and 1 means already granted.
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 未获取授权
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// 安卓10及以上版本
                // On Android 10 and above, both fine and coarse location are requested; below
                // that, only fine.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            } else {// 安卓10以下版本
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
            }
            callback.invoke(0);
        } else {
            // 已获取授权
            callback.invoke(1);
        }
    }

}
