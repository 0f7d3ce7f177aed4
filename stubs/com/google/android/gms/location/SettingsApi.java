// Stand-in for Google Play services' com.google.android.gms.location.SettingsApi:
// there is nothing to resolve here, so the check answers success (status code 0).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    /**
     * Always answers status 0 and ignores the client and request, while Play services answers from
     * the device's location settings.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>(
                new LocationSettingsResult(new Status(0), new LocationSettingsStates()));
    }
}
