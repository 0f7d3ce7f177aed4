package webp;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class WebpDecoder {
    static {
        System.loadLibrary("webp");
    }

    public static Bitmap decode(byte[] webpBytes) {
        int[] dim0 = new int[1];
        int[] dim1 = new int[1];
        byte[] rgba = com.google.webp.libwebp.WebPDecodeARGB(webpBytes, webpBytes.length, dim0, dim1);
        // the decoded bytes are read back as packed 32-bit pixels
        int[] argb = new int[(rgba.length / 4)];
        ByteBuffer.wrap(rgba).asIntBuffer().get(argb);
        return Bitmap.createBitmap(argb, dim0[0], dim1[0], Bitmap.Config.ARGB_8888);
    }
}
