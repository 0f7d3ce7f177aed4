/*
 * Starts a location fix on click through the Baidu helper when the session is initialized, and
 * otherwise through fused location updates delivered to the activity.
 */
package ralvilin.popup.main;

import android.view.View;

import ralvilin.popup.function.AppSession;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

final class LocationClickListener implements View.OnClickListener {
	final MainActivity activity;

	LocationClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if (AppSession.isInitialized()) {
			// A loading indicator is shown before the Baidu request is made.
			AppSession.showLoading(activity.context);
			activity.baiduMapHelper.requestLocation(activity.context, activity.mapCallback);
			activity.moveToLocation = true;
		} else if (activity.googleMap != null && activity.googleApiClient.isConnected()) {
			activity.moveToLocation = true;
			LocationServices.FusedLocationApi.requestLocationUpdates(activity.googleApiClient,
                    LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), activity);
		} else if (!activity.googleApiClient.isConnected())
			activity.googleApiClient.reconnect();
	}
}
