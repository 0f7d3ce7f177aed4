// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory:
// makes marker images; safe to call on a worker thread.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
