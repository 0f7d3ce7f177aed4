// Stand-in for libwebp's Java binding com.google.webp.libwebp (native code in the original):
// WebPDecodeARGB decodes with android.graphics.BitmapFactory instead. It returns the pixels as
// bytes A, R, G, B per pixel (each pixel a big-endian 0xAARRGGBB int, row by row) and puts the
// size in width[0] and height[0]; null when the data cannot be decoded.
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public final class libwebp {
    private libwebp() {
    }

    public static byte[] WebPDecodeARGB(byte[] data, long size, int[] width, int[] height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, (int) size);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        width[0] = w;
        height[0] = h;
        ByteBuffer argb = ByteBuffer.allocate(pixels.length * 4);
        argb.asIntBuffer().put(pixels);
        return argb.array();
    }
}
