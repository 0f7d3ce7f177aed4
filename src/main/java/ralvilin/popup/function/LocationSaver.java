/*
 * Location callback that stores a received fix, writing latitude and longitude as decimal strings
 * into AppSession's static fields and saving them under the GPS_Latitude and GPS_Longitude
 * preferences. A null location leaves both the fields and the saved preferences unchanged.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.location.Location;

final class LocationSaver implements LocationHelper.LocationCallback {
    final AppSession owner;
    private final Context context;

    LocationSaver(AppSession owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void onLocation(Location location) {
        if (location != null) {
            Double lat = location.getLatitude();
            if (lat != null) {
                AppSession.latitude = String.valueOf(lat);
                AppSession.setStringPref(context, "GPS_Latitude", AppSession.latitude);
            }
            Double lon = location.getLongitude();
            if (lon != null) {
                AppSession.longitude = String.valueOf(lon);
                AppSession.setStringPref(context, "GPS_Longitude", AppSession.longitude);
            }
        }
    }
}
