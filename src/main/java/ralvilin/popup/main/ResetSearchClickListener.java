/*
 * Clears the service-name filter and reruns the nearby search by category alone.
 */
package ralvilin.popup.main;

import android.view.View;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class ResetSearchClickListener implements View.OnClickListener {
	final MainActivity activity;

	ResetSearchClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.serviceName = null;
		activity.findViewById(R.id.bottom_bar_searching_layout).setVisibility(View.GONE);
		((TextView) activity.findViewById(R.id.searchServiceName)).setText("");
		String latitude = AppSession.latitude;
		String longitude = AppSession.longitude;
		// Coordinates default to the session's saved values and are replaced by currentLatLng when
		// the activity has one.
		if (activity.currentLatLng != null) {
			latitude = String.valueOf(activity.currentLatLng.latitude);
			longitude = String.valueOf(activity.currentLatLng.longitude);
		}
		// serviceName is null both here and in the call, so only categoryId narrows the search.
		activity.searchNearby(latitude, longitude, String.valueOf(activity.zoom), activity.categoryId, null);
	}
}
