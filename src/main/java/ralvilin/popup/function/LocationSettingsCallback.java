/*
 * Receives the result of a location-settings check. When the status asks for a resolution, it
 * launches the system prompt from the context, which must then be an Activity. The answer comes
 * back to that Activity's onActivityResult under the stored request code. Every other status code,
 * and a failure to send the resolution intent, ends silently with no retry.
 */
package ralvilin.popup.function;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

final class LocationSettingsCallback implements ResultCallback {

    final AppSession session;
    private final Context context;
    private final int requestCode;

    LocationSettingsCallback(AppSession session, Context context, int requestCode) {
        this.session = session;
        this.context = context;
        this.requestCode = requestCode;
    }

    @Override
	public void onResult(Result result) {
		LocationSettingsResult locationSettingsResult = (LocationSettingsResult) result;
		Status status = locationSettingsResult.getStatus();
		locationSettingsResult.getLocationSettingsStates();
		switch (status.getStatusCode()) {
			// resolution required: let the user change the location settings
			case 6:
				try {
					status.startResolutionForResult((Activity) this.context, this.requestCode);
					return;
				} catch (IntentSender.SendIntentException e) {
					return;
				}
			default:
				return;
		}
	}
}
