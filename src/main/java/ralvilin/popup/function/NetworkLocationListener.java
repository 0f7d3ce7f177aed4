/*
 * Receives network-provider location updates for a LocationHelper and works directly on the
 * helper's shared state: its timer, callback list, location manager, GPS listener and locating
 * flag. Provider status, enable and disable events are ignored; only a new location has an effect.
 */
package ralvilin.popup.function;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class NetworkLocationListener implements LocationListener {
    final LocationHelper owner;

    NetworkLocationListener(LocationHelper owner) {
        super();
        this.owner = owner;
    }

    /**
     * The first fix wins: it cancels the owner's timer, passes the location to every callback,
     * then unregisters this and the GPS listener and clears the locating flag.
     */
    public final void onLocationChanged(Location location) {
        this.owner.timer.cancel();

        // The size is read again on each pass, so a callback added to the list during delivery is
        // also called.
        for(int i = 0; this.owner.callbacks.size() > i; ++i) {
            ((LocationHelper.LocationCallback)this.owner.callbacks.get(i)).onLocation(location);
        }

        this.owner.locationManager.removeUpdates(this);
        this.owner.locationManager.removeUpdates(this.owner.gpsListener);
        this.owner.locating = false;
    }

    public final void onProviderDisabled(String provider) {
    }

    public final void onProviderEnabled(String provider) {
    }

    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
