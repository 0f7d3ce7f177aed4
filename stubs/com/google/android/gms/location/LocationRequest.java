// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest:
// the priority picks the platform providers (high accuracy: GPS and network; else network).
package com.google.android.gms.location;

/**
 * Holds only a priority, with none of the interval, fastest-interval or expiry setters of Play
 * services.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
