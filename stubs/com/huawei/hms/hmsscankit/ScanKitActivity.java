// Stand-in for the HMS scan kit's camera screen: a plain screen holding the kit's gallery views
// (ids "gallery_Layout" and "img_btn", looked up by name as the kit's merged resources are). The
// camera is a device; whoever plays it hands preview frames to onPreviewFrame. The first frame
// holding a code finishes the screen with RESULT_OK and the code as "SCAN_RESULT"; back cancels.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanKitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout preview = new FrameLayout(this);
        preview.setBackgroundColor(Color.BLACK);
        LinearLayout gallery = new LinearLayout(this);
        gallery.setId(kitId("gallery_Layout"));
        TextView button = new TextView(this);
        button.setId(kitId("img_btn"));
        button.setText("相册");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        button.setPadding(32, 24, 32, 24);
        gallery.addView(button);
        preview.addView(gallery, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(preview);
    }

    private int kitId(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    /** One camera preview frame. */
    public void onPreviewFrame(Bitmap frame) {
        HmsScan[] results = ScanUtil.decodeWithBitmap(this, frame, new HmsScanAnalyzerOptions.Creator().create());
        if (results.length == 0 || isFinishing()) {
            return;
        }
        results[0].originalBitmap = null;
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", results[0]));
        finish();
    }
}
