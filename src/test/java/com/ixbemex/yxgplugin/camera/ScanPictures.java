package com.ixbemex.yxgplugin.camera;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Pictures the start example shows the camera or hands back from the photo picker. */
public final class ScanPictures {
    private static final int SIDE = 240;

    private ScanPictures() {
    }

    /** A QR code holding the text (made with ZXing), or a blank white page when the text is empty. */
    public static Bitmap qr(String text) throws WriterException {
        BitMatrix matrix = text.isEmpty() ? new BitMatrix(SIDE) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE);
        int[] pixels = new int[SIDE * SIDE];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                pixels[y * SIDE + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, SIDE, SIDE, Bitmap.Config.ARGB_8888);
    }
}
