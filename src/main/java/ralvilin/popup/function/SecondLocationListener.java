/*
 * Cancels its LocationHelper's timer, then passes a location fix to every callback in the helper's
 * pendingCallbacks list. It then unregisters itself and the helper's firstListener, so the pair
 * stops after one fix.
 */
package ralvilin.popup.function;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class SecondLocationListener implements LocationListener {

	final LocationHelper owner;
	
	SecondLocationListener(LocationHelper owner) {
		
		this.owner = owner;
	}
	
    @Override
    public final void onLocationChanged(Location location) {
		
		// Cancelling first keeps this timer from starting LocationTimeoutTask afterwards.
		this.owner.timer.cancel();
		
		for (int i = 0; owner.pendingCallbacks.size() > i; i++) {
			
			((LocationHelper.LocationCallback) owner.pendingCallbacks.get(i)).onLocation(location);
		}
		
		owner.locationManager.removeUpdates(this);
		owner.locationManager.removeUpdates(owner.firstListener);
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
