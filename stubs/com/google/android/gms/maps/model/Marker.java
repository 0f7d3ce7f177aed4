// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker:
// a marker shown as one small view (tagged with the marker id) in the map fragment's view.
// setIcon may be called from any thread; the view is updated on the main looper.
package com.google.android.gms.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public final class Marker {
    private final String id;
    private final ImageView view;
    private volatile BitmapDescriptor icon;

    // Made by GoogleMap.addMarker with the view that stands for the marker.
    public Marker(String id, MarkerOptions options, ImageView view) {
        this.id = id;
        this.view = view;
        setIcon(options.icon);
    }

    public String getId() {
        return id;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showIcon();
        } else {
            new Handler(Looper.getMainLooper()).post(this::showIcon);
        }
    }

    private void showIcon() {
        BitmapDescriptor shown = icon;
        if (shown != null) {
            view.setImageBitmap(shown.bitmap);
        } else {
            view.setImageDrawable(null);
        }
    }
}
