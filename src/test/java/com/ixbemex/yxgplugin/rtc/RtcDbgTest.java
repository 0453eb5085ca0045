package com.ixbemex.yxgplugin.rtc;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class RtcDbgTest {
    @Test public void t() {
        try { RtcRingtonePlayer.startLooping(RuntimeEnvironment.getApplication(), 0); System.out.println("OK"); }
        catch (Throwable e) { e.printStackTrace(System.out); }
    }
}
