// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi:
// hands on to the platform LocationManager. Each fix, and the last known one if the listener
// has not had it yet, reaches the listener on the main looper while its client stays
// connected; a listener holds one request at a time.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, Forward> requests = new HashMap<LocationListener, Forward>();
    // time of the last fix each listener got, so a repeated request does not hand it again
    private final Map<LocationListener, Long> delivered = new HashMap<LocationListener, Long>();

    private final class Forward implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener listener;

        Forward(GoogleApiClient client, LocationManager manager, LocationListener listener) {
            this.client = client;
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(final Location location) {
            handler.post(() -> {
                if (requests.get(listener) != this) {
                    return;
                }
                if (client.isConnected()) {
                    delivered.put(listener, location.getTime());
                    listener.onLocationChanged(location);
                } else {
                    remove(listener);
                }
            });
        }
    }

    /**
     * The client is not checked here, while Play services throws IllegalStateException for a
     * client that is not yet connected. Here a disconnected client only stops delivery later, in
     * Forward. No removeLocationUpdates exists, so updates end only through a new request for the
     * same listener or a disconnected client.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        remove(listener);
        Forward forward = new Forward(client, manager, listener);
        requests.put(listener, forward);
        List<String> available = manager.getAllProviders();
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
                : new String[] { LocationManager.NETWORK_PROVIDER };
        Location last = null;
        for (String provider : providers) {
            if (available.contains(provider)) {
                manager.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        }
        Long seen = delivered.get(listener);
        if (last != null && (seen == null || last.getTime() > seen)) {
            forward.onLocationChanged(last);
        }
    }

    private void remove(LocationListener listener) {
        Forward old = requests.remove(listener);
        if (old != null) {
            old.manager.removeUpdates(old);
        }
    }
}
