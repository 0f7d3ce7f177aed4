/*
 * Turns each location delivered through LocationHelper's callback into a "popup.location"
 * broadcast sent from PopLocationActivity, so a receiver can follow the position without holding
 * the helper.
 */
package ralvilin.popup.main;

import android.content.Intent;
import android.location.Location;

final class PopLocationBroadcaster implements ralvilin.popup.function.LocationHelper.LocationCallback {
    final PopLocationActivity activity;

    PopLocationBroadcaster(PopLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocation(Location location) {
        // No broadcast goes out for a null fix or before AppSession is initialized.
        if (location == null || !ralvilin.popup.function.AppSession.isInitialized()) {
            return;
        }
        // Coordinates travel unconverted as doubles under "lat" and "lng", the keys
        // MapLocationReceiver reads.
        Intent intent = new Intent("popup.location");
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lng", location.getLongitude());
        // Sent from the activity's context; every call with a location and an initialized session
        // sends exactly one broadcast.
        activity.sendBroadcast(intent);
    }
}
