/*
 * Decodes WebP bytes into an ARGB_8888 Bitmap through the native webp library, which is loaded
 * once when the class initialises; the decoder returns width and height through one-element
 * arrays.
 */
package webp;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class WebpDecoder {
    static {
        System.loadLibrary("webp");
    }

    public static Bitmap decode(byte[] webpBytes) {
        int[] width = new int[1];
        int[] height = new int[1];
        byte[] argbBytes = com.google.webp.libwebp.WebPDecodeARGB(webpBytes, webpBytes.length, width, height);
        // the decoded bytes are read back as packed 32-bit pixels
        int[] pixels = new int[(argbBytes.length / 4)];
        ByteBuffer.wrap(argbBytes).asIntBuffer().get(pixels);
        return Bitmap.createBitmap(pixels, width[0], height[0], Bitmap.Config.ARGB_8888);
    }
}
