/*
 * Exposes two uni-app JS methods that report device facts through a callback as a JSON object.
 * getDeviceModel sends the build model and brand. getNavigationBarHeight compares the display's
 * real size with its usable size to estimate the bottom navigation bar, and falls back to the
 * system dimension resource when that comparison gives nothing. On API 29 and up it labels the
 * navigation style from a secure setting. Both methods still answer on failure, with an "error"
 * key holding the exception message.
 */
package com.ixbemex.yxgplugin.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class deviceModule extends UniModule {
    private static final String TAG = deviceModule.class.getName();

    /**
     * Runs on the UI thread, and the callback is invoked on both the success path and the failure
     * path.
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceModel(UniJSCallback callback){

        JSONObject data = new JSONObject();
        try {
            String model = Build.MODEL;
            String brand = Build.BRAND;
            data.put("model", model);
            data.put("brand", brand);
            Log.d(TAG, "model:" + model);
            Log.d(TAG, "brand:" + brand);
            callback.invoke(data);
        } catch (Exception e){
            data.put("error", e.getMessage());
            callback.invoke(data);
        }

    }

    @UniJSMethod(uiThread = true)
    public void getNavigationBarHeight(UniJSCallback callback) {
        JSONObject data = new JSONObject();
        try {
            Context context = mUniSDKInstance.getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            
            Point screenSize = new Point();
            Point displaySize = new Point();
            display.getRealSize(screenSize);
            display.getSize(displaySize);
            
            // The real size includes system decorations while getSize leaves them out, so a taller
            // real height means a bar is taking space; for example, a real height of 2400 and a
            // usable height of 2280 give hasNavigationBar true and a height of 120 px.
            boolean hasNavigationBar = screenSize.y > displaySize.y;
            int navigationBarHeight = hasNavigationBar ? screenSize.y - displaySize.y : 0;
            
            // 方法2：使用资源系统（备用方案）
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int resourceHeight = resources.getDimensionPixelSize(resourceId);
                // The resource value is used only when the size difference gave 0, so a device
                // with no visible bar reports the system's configured dimension rather than 0.
                if (navigationBarHeight == 0) {
                    navigationBarHeight = resourceHeight;
                }
            }
            
            // 检测导航类型
            String navigationType = "classic"; // classic, gesture, gesture_with_bar, full_gesture, unknown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10 (API 29) 及以上版本检查手势导航
                try {
                    // The setting is read with a default of 0, so a missing value reports
                    // "classic"; any value other than 0, 1 or 2 becomes "unknown".
                    int navigationMode = Settings.Secure.getInt(context.getContentResolver(), 
                        "navigation_mode", 0);
                    // 0: 3-button navigation, 1: 2-button navigation, 2: gesture navigation
                    switch (navigationMode) {
                        case 2:
                            navigationType = "full_gesture";
                            break;
                        case 1:
                            navigationType = "gesture_with_bar";
                            break;
                        case 0:
                            navigationType = "classic";
                            break;
                        default:
                            navigationType = "unknown";
                            break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "无法获取导航模式: " + e.getMessage());
                    // If the setting cannot be read, this uses the same size-based guess as older
                    // releases.
                    navigationType = hasNavigationBar ? "classic" : "gesture";
                }
            } else {
                // 对于较低版本的 Android，根据是否有导航栏判断
                navigationType = hasNavigationBar ? "classic" : "gesture";
            }
            
            // Heights here are raw pixels, since both Point sizes and getDimensionPixelSize are in
            // pixels, not density-independent units.
            data.put("navigationBarHeight", navigationBarHeight);
            data.put("hasNavigationBar", hasNavigationBar);
            data.put("navigationType", navigationType);
            
            // 安全区域信息
            if (hasNavigationBar) {
                // uniapp [safeAreaInsets.bottom]
                data.put("safeAreaBottom", navigationBarHeight);
            } else {
                data.put("safeAreaBottom", navigationBarHeight);
            }
            
            Log.d(TAG, "navigationBarHeight: " + navigationBarHeight);
            Log.d(TAG, "hasNavigationBar: " + hasNavigationBar);
            Log.d(TAG, "navigationType: " + navigationType);
            
            callback.invoke(data);
        } catch (Exception e) {
            // A failure anywhere above, such as a missing window service, still answers the
            // callback, with "error" plus any keys that were already added.
            data.put("error", e.getMessage());
            Log.e(TAG, "获取导航栏高度失败: " + e.getMessage());
            callback.invoke(data);
        }
    }
}
