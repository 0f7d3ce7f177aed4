/*
 * Gets one location fix per round and passes it to every callback of that round. startLocating
 * resets the callback list, registers gpsListener and networkListener for the enabled providers
 * and schedules LocationTimeoutTask for ten seconds; requestLocation joins a running round
 * instead. GpsLocationListener or the timeout, whichever runs first, delivers the fix, unregisters
 * both listeners and clears locating. The timeout falls back to the newest last-known fix.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class LocationHelper {
	
	// Internal classes
	final class LocationTimeoutTask extends TimerTask {

		@Override
		public final void run() {
			   
			// Runs on the Timer's own thread, so the callbacks here are not called on the thread
			// that started locating.
			timer.cancel();
			
			locationManager.removeUpdates(gpsListener);
		 	locationManager.removeUpdates(networkListener);

		 	Location netLoc = null;
		    Location gpsLoc = null;
		    
		    if (gpsEnabled) {
		    	
		    	gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
		    }
		    
		    if (networkEnabled){
		    	
		    	netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    }
		    	
		    // If there are both values, use the latest one
		    if (gpsLoc != null && netLoc != null){
		    	
		    	// The newer fix by getTime wins; equal times go to the network fix, so GPS at 5000
		    	// ms and network at 5000 ms delivers netLoc.
		    	if (gpsLoc.getTime() > netLoc.getTime()) {
		    		
		    		for (int i = 0; callbacks.size() > i; i++) {
		    		
		    			((LocationCallback) callbacks.get(i)).onLocation(gpsLoc);
		    		}
		    	}
		    	else {
		    		
		    		for (int i = 0; callbacks.size() > i; i++) {
		    			
		    			((LocationCallback) callbacks.get(i)).onLocation(netLoc);
		    		}
		    	}
		    	
		    	locating = false;
		    } 
		    else if (gpsLoc != null) {
		    	
		    	for (int i = 0; callbacks.size() > i; i++) {
		    		
	    			((LocationCallback) callbacks.get(i)).onLocation(gpsLoc);
	    		}
		    	
		    	locating = false;
		    }
		    else if (netLoc != null) {
		    	
		    	for (int i = 0; callbacks.size() > i; i++) {
		    		
	    			((LocationCallback) callbacks.get(i)).onLocation(netLoc);
	    		}
		    	
		    	locating = false;
		    }
		    else {
		    	
		    	// With no last-known fix from an enabled provider, every callback gets null.
		    	for (int i = 0; callbacks.size() > i; i++) {
		    		
	    			((LocationCallback) callbacks.get(i)).onLocation(null);
	    		}
		    	
		    	locating = false;
		    }
		}
	}
	
	// Public interfaces
	public interface LocationCallback {
		  
		void onLocation(Location location);
	}
	
	// Variables
	LocationManager locationManager;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	/**
	 * Set by startLocating and cleared when a fix or the timeout delivers; requestLocation checks
	 * it to join the running round.
	 */
	boolean locating;
	
	LocationListener firstListener, secondListener, gpsListener, networkListener;
	Timer timer;
	
	ArrayList pendingCallbacks;
	/**
	 * Callbacks of the current round; startLocating replaces the list, so it holds only callbacks
	 * added since then.
	 */
	ArrayList callbacks;
	
	// Constructors
	public LocationHelper()	{
		
		firstListener = new FirstLocationListener(this);
        secondListener = new SecondLocationListener(this);
        gpsListener = new GpsLocationListener(this);
        networkListener = new NetworkLocationListener(this);
	}

	// Public methods
	public final boolean startLocating(Context context, LocationCallback callback) {
		
		callbacks = new ArrayList();
		callbacks.add(callback);
		
		if (locationManager == null) {
			
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// If the check throws, the flag keeps its value from the previous round.
		try {
			
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} 
		catch(Exception ex) {
			
			// Ignored
		}
		
		try {
			
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} 
		catch(Exception ex) {
			
			// Ignored
		}
		
		// don't start listeners if no provider is enabled
		if (!gpsEnabled && !networkEnabled) {
			
			// Nothing is registered, so no callback is called for this round.
			return false;
		}
		
		if (gpsEnabled) {
			
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		}
		
		if (networkEnabled) {
			
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
		}
		
		// A cancelled Timer cannot schedule again, so each round needs a new one.
		timer = new Timer();
		timer.schedule(new LocationTimeoutTask(), 10000);
		
		locating = true;
		
		return true;
	}
	
	public final void requestLocation(Context context, LocationCallback callback) {
		
		if (locating) {
			
			callbacks.add(callback);
		}
		else {
			
			// The boolean result is not checked here: with no provider enabled, the callback is
			// not called.
			startLocating(context, callback);
		}
	}
}
