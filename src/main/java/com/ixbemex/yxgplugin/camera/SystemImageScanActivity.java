/*
 * Lets a user pick a photo from the system picker and scan it for a code, on top of the scan kit's
 * camera screen. The kit's gallery views, looked up by name, get a click listener that opens the
 * picker. The picked image comes back through onActivityResult. It is downsampled and decoded on
 * one background thread, guarded by an atomic flag. Then, back on the UI thread, the first code
 * found is returned to the caller as "SCAN_RESULT" and the activity finishes, or a toast is shown.
 */
package com.ixbemex.yxgplugin.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.example.yxgplugin_camera.R;
import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class SystemImageScanActivity extends ScanKitActivity {
    private static final int REQUEST_SYSTEM_IMAGE = 0x5301;
    private static final int MAX_BITMAP_SIDE = 3000;

    /**
     * A single worker thread runs decodes in order; onDestroy shuts it down.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    /**
     * True while a decode task is queued or running; cleared in that task's finally block.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installSystemGalleryClickListeners();
        // Repeats the lookup after the decor view's next pass, so views present only by then also
        // get the listener; setting it again simply replaces the earlier one.
        getWindow().getDecorView().post(this::installSystemGalleryClickListeners);
    }

    private void installSystemGalleryClickListeners() {
        installSystemGalleryClickListener("gallery_Layout");
        installSystemGalleryClickListener("gallery_Layout_landscape");
        installSystemGalleryClickListener("img_btn");
        installSystemGalleryClickListener("scankit_img_btn_in_land");
    }

    private void installSystemGalleryClickListener(String name) {
        // Looks up the id by name in this app's package first, then in the scan kit package; 0
        // means no such id, and the view is skipped.
        int viewId = getResources().getIdentifier(name, "id", getPackageName());
        if (viewId == 0) {
            viewId = getResources().getIdentifier(name, "id", "com.huawei.hms.scankit");
        }
        if (viewId == 0) {
            return;
        }
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(v -> openSystemImagePicker());
        }
    }

    private void openSystemImagePicker() {
        Intent intent;
        // Android 13 and later use the system photo picker; older versions use the document
        // picker, where the openable category asks for URIs that can be read as a stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_SYSTEM_IMAGE);
        } catch (RuntimeException ignored) {
            // Starting the picker can throw when no activity handles the intent; the user gets a
            // toast and the scanner stays open.
            Toast.makeText(this, getString(R.string.scan_album_open_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the scan kit, so they go to the superclass.
        if (requestCode != REQUEST_SYSTEM_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled or empty pick leaves the scanner open without a message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        decodeSelectedImage(data.getData());
    }

    private void decodeSelectedImage(Uri imageUri) {
        // Only one decode at a time: a pick made while one is running is dropped.
        if (!decoding.compareAndSet(false, true)) {
            return;
        }
        decodeExecutor.execute(() -> {
            Bitmap bitmap = null;
            HmsScan[] results = null;
            try {
                bitmap = decodeSampledBitmap(imageUri);
                if (bitmap != null) {
                    HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                            .setPhotoMode(true)
                            .create();
                    results = ScanUtil.decodeWithBitmap(getApplicationContext(), bitmap, options);
                }
                final HmsScan[] finalResults = results;
                // Null or empty results still go to finishWithScanResult, which shows the no-code
                // toast.
                runOnUiThread(() -> finishWithScanResult(finalResults));
            } catch (RuntimeException | IOException | OutOfMemoryError ignored) {
                runOnUiThread(() -> {
                    // By the time this runs, the activity may already be closing or destroyed.
                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(this, getString(R.string.scan_album_decode_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // The bitmap is used only inside this task, so it is recycled here whether or not
                // a code was found.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                decoding.set(false);
            }
        });
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
     * size. A second stream is opened because the first has been consumed.
     */
    private Bitmap decodeSampledBitmap(Uri imageUri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Non-positive bounds mean the data could not be read as an image; returning null leads to
        // the no-code toast.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Doubles the sample size until both sides fit within MAX_BITMAP_SIDE. For example,
        // 8000x6000 needs 4: 8000/2=4000 is still too big, and 8000/4=2000 with 6000/4=1500 fits.
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > MAX_BITMAP_SIDE || bounds.outHeight / sampleSize > MAX_BITMAP_SIDE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream input = getContentResolver().openInputStream(imageUri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    private void finishWithScanResult(HmsScan[] results) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Only the first result is used, and a null entry counts as no code.
        if (results == null || results.length == 0 || results[0] == null) {
            Toast.makeText(this, getString(R.string.scan_album_no_code), Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears the bitmap so the returned result carries no image.
        results[0].originalBitmap = null;
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", results[0]);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running decode and drops queued ones.
        decodeExecutor.shutdownNow();
        super.onDestroy();
    }
}
