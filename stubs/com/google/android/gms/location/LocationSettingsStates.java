// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStates:
// the app fetches it but reads nothing from it, so it is a type only.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
