/*
 * Answers a JS call with whether the device should be treated as locked: true when the keyguard is
 * showing or the screen is not interactive. On success the result carries code 0 and "locked".
 * When a check throws, it carries code 500 and a message instead, and the callback runs in both
 * cases.
 */
package com.ixbemex.yxgplugin.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class screenLockModule extends UniModule {
    
    @UniJSMethod(uiThread = true)
    public void isScreenLocked(UniJSCallback callback) {
        // The context and system services are fetched outside the try, so an exception here
        // propagates to the caller instead of producing code 500.
        Context context = mUniSDKInstance.getContext();
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        
        JSONObject result = new JSONObject();
        
        // A missing KeyguardManager counts as not locked and a missing PowerManager counts as
        // screen on, so absent services lean towards reporting unlocked.
        try {
            // 方法1：检查键盘锁状态（传统锁屏检测）
            boolean isKeyguardLocked = keyguardManager != null && keyguardManager.isKeyguardLocked();
            
            // 方法2：检查屏幕状态（作为补充检测）
            boolean isScreenOn = powerManager == null || powerManager.isInteractive();
            
            // 综合判断：键盘锁定或屏幕关闭都认为是锁屏状态
            boolean isLocked = isKeyguardLocked || !isScreenOn;
            
            result.put("code", 0);
            result.put("locked", isLocked);
            
        } catch (Exception e) {
            result.put("code", 500);
            result.put("msg", "Service error: " + e.getMessage());
        }
        
        callback.invoke(result);
    }

}
