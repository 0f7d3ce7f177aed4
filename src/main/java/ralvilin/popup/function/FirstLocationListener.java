/*
 * Passes a location fix to every callback in its LocationHelper's pendingCallbacks list. It then
 * unregisters itself and the helper's secondListener from the helper's LocationManager, so the
 * pair stops after the first fix either one receives.
 */
package ralvilin.popup.function;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class FirstLocationListener implements LocationListener {

	final LocationHelper owner;
	
	FirstLocationListener(LocationHelper owner) {
		
		this.owner = owner;
	}
	
    @Override
    public final void onLocationChanged(Location location) {
		
		for (int i = 0; owner.pendingCallbacks.size() > i; i++) {
			
			((LocationHelper.LocationCallback) owner.pendingCallbacks.get(i)).onLocation(location);
		}
		
		owner.locationManager.removeUpdates(this);
		owner.locationManager.removeUpdates(owner.secondListener);
	}
	
	/**
	 * Provider state changes are ignored; only a delivered fix ends the round.
	 */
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
