// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap:
// draws no map. It keeps the camera, the markers and the listeners; each marker is a small
// clickable view in the fragment's FrameLayout, tagged and content-described with its id
// ("m0", "m1", ...), and a tap on it calls the marker-click listener. The views stand in columns down the map's left
// edge, each column over the upper half of the map, clear of what the home screen draws over its map (the "My
// Location" button at the top right; the nearest-result button and a provider's card at the bottom).
package com.google.android.gms.maps;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private boolean indoorEnabled = true;
    private int markerCount;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        String id = "m" + markerCount++;
        ImageView markerView = new ImageView(view.getContext());
        markerView.setTag(id);
        markerView.setContentDescription(id);
        int size = Math.round(40 * view.getResources().getDisplayMetrics().density);
        int index = view.getChildCount();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        int perColumn = Math.max(1, height / 2 / size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.setMargins(index / perColumn * size, index % perColumn * size, 0, 0);
        view.addView(markerView, params);
        final Marker marker = new Marker(id, options, markerView);
        // The listener's result is ignored. With Play services, returning false lets the map
        // center on the marker and open its info window.
        markerView.setOnClickListener(v -> {
            if (markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
            }
        });
        return marker;
    }

    public void clear() {
        view.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /**
     * Moves at once, while Play services animates over time and tells the camera-change listener
     * the final position.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
