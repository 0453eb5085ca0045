/*
 * Calls the device and screen-lock modules through the example host and reads the JSON part of
 * each reply. The navigation-bar tests set the display's real height and the secure
 * navigation_mode setting. They then check the reported height, presence, mode name and bottom
 * safe area. The lock test flips the host's lock state between calls.
 */
package com.ixbemex.yxgplugin.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.Display;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class DeviceModulesTest {
    private final PluginHostExample.Host host = new PluginHostExample.Host();

    private JSONObject answer(String call) throws Exception {
        host.run(call);
        String last = host.last();
        // Replies carry text before the JSON object, so parsing starts at the first brace.
        return JSON.parseObject(last.substring(last.indexOf('{')));
    }

    @Test
    public void getDeviceModelReportsModelAndBrand() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setBrand("google");
        JSONObject data = answer("device.deviceModule getDeviceModel");
        assertEquals("Pixel 9", data.getString("model"));
        assertEquals("google", data.getString("brand"));
    }

    @Test
    public void getNavigationBarHeightMeasuresTheBarAndReadsTheMode() throws Exception {
        Display display = ShadowDisplay.getDefaultDisplay();
        int usable = display.getHeight();
        // The real height exceeds the usable height by 126 px, and that difference is reported as
        // the bar height.
        shadowOf(display).setRealHeight(usable + 126);
        // Mode 2 is reported as "full_gesture".
        Settings.Secure.putInt(host.activity().getContentResolver(), "navigation_mode", 2);
        JSONObject data = answer("device.deviceModule getNavigationBarHeight");
        assertEquals(126, data.getIntValue("navigationBarHeight"));
        assertEquals(true, data.getBoolean("hasNavigationBar"));
        assertEquals("full_gesture", data.getString("navigationType"));
        // The bottom safe area equals the measured bar height.
        assertEquals(126, data.getIntValue("safeAreaBottom"));
    }

    @Test
    public void withoutMeasuredBarTheResourceHeightAndUnknownModeAreReported() throws Exception {
        // Mode 7 is reported as "unknown".
        Settings.Secure.putInt(host.activity().getContentResolver(), "navigation_mode", 7);
        JSONObject data = answer("device.deviceModule getNavigationBarHeight");
        // With real and usable heights left equal, no bar is measured, so the height comes from
        // the platform's navigation_bar_height dimension.
        int resource = host.activity().getResources().getDimensionPixelSize(
                host.activity().getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        assertEquals(false, data.getBoolean("hasNavigationBar"));
        assertEquals(resource, data.getIntValue("navigationBarHeight"));
        assertEquals("unknown", data.getString("navigationType"));
    }

    @Test
    public void isScreenLockedFollowsTheKeyguardAndScreen() throws Exception {
        host.run("lock");
        assertEquals(true, answer("device.screenLockModule isScreenLocked").getBoolean("locked"));
        host.run("unlock");
        JSONObject data = answer("device.screenLockModule isScreenLocked");
        // An unlocked screen still answers code 0.
        assertEquals(0, data.getIntValue("code"));
        assertEquals(false, data.getBoolean("locked"));
    }
}
