/*
 * Exercises the scanner module's startScan through the example host, which turns verb lines such
 * as "grant", "tap img_btn" or "photo TEXT" into permission answers, taps and picker results. Each
 * answer is a "callback scannerModule.startScan" line carrying JSON with code, result and message:
 * code 1 carries the scanned text, 0 a cancel or missing result, and -1 a denied camera. Tests
 * that go past the verbs use Robolectric shadows to hand the scan screen picker results and to
 * read toasts. They also check that the scan screen stays open whenever the album path fails.
 */
package com.ixbemex.yxgplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.yxgplugin_camera.R;
import com.ixbemex.yxgplugin.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String ANSWER = "callback scannerModule.startScan ";
    private final PluginHostExample.Host host = new PluginHostExample.Host();

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    private JSONObject answer() {
        // The failure message shows the actual last line when it is not a scan answer, such as a
        // toast.
        assertTrue(host.last(), host.last().startsWith(ANSWER));
        return JSON.parseObject(host.last().substring(ANSWER.length()));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void cameraScanAnswersTheCodesText() throws Exception {
        run("camera.scannerModule startScan", "grant");
        assertTrue(host.front() instanceof SystemImageScanActivity);
        run("scan camera code 1");
        assertEquals(1, answer().getIntValue("code"));
        assertEquals("camera code 1", answer().getString("result"));
        // Once the answer is given, the scan screen has finished and the host activity is in front
        // again.
        assertSame(host.activity(), host.front());
    }

    @Test
    public void albumPhotoIsDecodedAndAnswered() throws Exception {
        run("camera.scannerModule startScan", "grant", "tap img_btn", "photo album-A");
        assertEquals("album-A", answer().getString("result"));
        // The gallery layout opens the same picker as the image button, so both paths decode the
        // picked photo the same way.
        run("camera.scannerModule startScan", "grant", "tap gallery_Layout", "photo https://example.org/B");
        assertEquals("https://example.org/B", answer().getString("result"));
    }

    @Test
    public void albumPhotoWithoutCodeShowsNoCodeAndKeepsScanning() throws Exception {
        // A bare "photo" hands back a picture with no code in it, so nothing is answered and the
        // scanner keeps running.
        run("camera.scannerModule startScan", "grant", "tap img_btn", "photo");
        assertEquals("toast " + text(R.string.scan_album_no_code), host.last());
        assertFalse(host.front().isFinishing());
        assertTrue(host.front() instanceof SystemImageScanActivity);
    }

    @Test
    public void userCancellingAnswersCancelCode() throws Exception {
        run("camera.scannerModule startScan", "grant", "back");
        assertEquals(0, answer().getIntValue("code"));
        assertEquals("扫码取消", answer().getString("message"));
    }

    @Test
    public void deniedCameraPermissionAnswersMinusOneWithoutScreen() throws Exception {
        run("camera.scannerModule startScan", "deny");
        assertEquals(-1, answer().getIntValue("code"));
        // Denying permission opens no scan screen at all.
        assertSame(host.activity(), host.front());
    }

    @Test
    public void scanScreenOkWithoutResultAnswersNoResult() throws Exception {
        run("camera.scannerModule startScan", "grant");
        Activity scanner = host.front();
        // RESULT_OK with an empty intent carries no scanned text; idle then lets the result reach
        // the module.
        scanner.setResult(Activity.RESULT_OK, new Intent());
        scanner.finish();
        host.idle();
        assertEquals(0, answer().getIntValue("code"));
        assertEquals("未获取到扫码结果", answer().getString("message"));
    }

    @Test
    public void unreadablePhotoShowsDecodeFailed() throws Exception {
        run("camera.scannerModule startScan", "grant", "tap img_btn");
        Activity scanner = host.front();
        // Takes the picker request the scan screen started, so its request code can be sent back
        // with a result.
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        // Points at a file that was never written, so the picture cannot be read.
        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png"));
        shadowOf(scanner).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(missing));
        // Lets pending work run before the toast is read.
        run("wait 300");
        assertEquals(text(R.string.scan_album_decode_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void pickerMissingOrCancelledKeepsScannerOpen() throws Exception {
        run("camera.scannerModule startScan", "grant");
        Activity scanner = host.front();
        // With checking on, Robolectric throws ActivityNotFoundException when nothing resolves the
        // picker intent, so opening the picker fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        run("tap img_btn");
        assertEquals(text(R.string.scan_album_open_failed), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Clears the open-failed toast so the null check below sees only what the cancel produces.
        ShadowToast.reset();
        run("tap img_btn");
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).callOnActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        run("wait 100");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(scanner.isFinishing());
        // A cancelled pick sends nothing back to the caller.
        assertTrue(host.output().isEmpty());
    }
}
