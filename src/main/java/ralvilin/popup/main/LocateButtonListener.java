/*
 * Handles the locate button on the location screen along one of three paths: the session's locator
 * when the session is initialized, a reconnect of the Google API client when the map or client
 * isn't ready, or a high-accuracy fused location request. The two paths that start a fix set
 * pendingAnimate so the next fix moves the map.
 */
package ralvilin.popup.main;

import android.view.View;

import ralvilin.popup.function.AppSession;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

final class LocateButtonListener implements View.OnClickListener {
    final PopLocationActivity activity;

    LocateButtonListener(PopLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (ralvilin.popup.function.AppSession.isInitialized()) {
            AppSession.showLoading(this.activity.context);
            // startLocating creates the locator on first use; later clicks reuse it with the
            // activity's callback.
            if (this.activity.locator == null) {
                this.activity.startLocating();
            } else {
                this.activity.locator.requestLocation(this.activity.context, this.activity.locationCallback);
            }
            this.activity.pendingAnimate = true;
        } else if (this.activity.googleMap == null || !this.activity.googleApiClient.isConnected()) {
            if (!this.activity.googleApiClient.isConnected()) {
                this.activity.googleApiClient.reconnect();
            }
        } else {
            this.activity.pendingAnimate = true;
            // Updates are delivered to the activity as the listener.
            LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(this.activity.googleApiClient, locationRequest, this.activity);
        }
    }
}
