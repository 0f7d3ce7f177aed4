/*
 * Ends a location round on the first GPS fix. It cancels the helper's timer so LocationTimeoutTask
 * cannot start afterwards, and passes the fix to every callback of the round. It then unregisters
 * both the GPS and network listeners and clears locating, so the next requestLocation starts a new
 * round.
 */
package ralvilin.popup.function;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {

	final LocationHelper owner;
	
	GpsLocationListener(LocationHelper owner) {
		
		this.owner = owner;
	}
	
    @Override
    public final void onLocationChanged(Location location) {
		
		owner.timer.cancel();
		
		for (int i = 0; owner.callbacks.size() > i; i++) {
	    	
			((LocationHelper.LocationCallback) owner.callbacks.get(i)).onLocation(location);
		}
		
		owner.locationManager.removeUpdates(this);
		owner.locationManager.removeUpdates(owner.networkListener);
		
		owner.locating = false;
	}
	
	@Override
	public final void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public final void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
