/*
 * Receives a location fix from LocationHelper and re-sends it as a "popup.location" broadcast with
 * lat and lng doubles, the action MainLocationReceiver handles.
 */
package ralvilin.popup.main;

import android.content.Intent;
import android.location.Location;

import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.LocationHelper;

final class LocationBroadcaster implements LocationHelper.LocationCallback {
    final MainActivity mainActivity;

    LocationBroadcaster(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onLocation(Location location) {
        // A null fix, or a session that is not initialized, is dropped and nothing is broadcast.
        if (location != null && AppSession.isInitialized()) {
            Intent intent = new Intent("popup.location");
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lng", location.getLongitude());
            this.mainActivity.sendBroadcast(intent);
        }
    }
}
