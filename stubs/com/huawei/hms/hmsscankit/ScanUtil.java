// Replacement for the HMS scan kit's ScanUtil: startScan opens the scan screen for a result (the
// app's own ScanKitActivity subclass when its manifest declares one, as SystemImageScanActivity
// is), and decodeWithBitmap really decodes the picture's codes with ZXing.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.EnumMap;
import java.util.Map;

public class ScanUtil {

    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Class<?> screen = ScanKitActivity.class;
        ActivityInfo[] declared = new ActivityInfo[0];
        try {
            declared = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException ignored) {
            // keeps the kit's own screen
        }
        for (ActivityInfo info : declared == null ? new ActivityInfo[0] : declared) {
            try {
                Class<?> type = Class.forName(info.name);
                if (ScanKitActivity.class.isAssignableFrom(type)) {
                    screen = type;
                }
            } catch (ClassNotFoundException ignored) {
                // not a screen of this build
            }
        }
        activity.startActivityForResult(new Intent(activity, screen), requestCode);
    }

    /** Returns the codes found in the picture; an empty array when there is none. */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (options != null && options.photoMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return new HmsScan[] { new HmsScan(result.getText(), bitmap) };
        } catch (NotFoundException e) {
            return new HmsScan[0];
        }
    }
}
