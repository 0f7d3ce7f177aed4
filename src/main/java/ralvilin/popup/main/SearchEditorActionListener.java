/*
 * Turns the search box's Done or Next action into a nearby search by service name, and shows that
 * name in the bottom bar.
 */
package ralvilin.popup.main;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class SearchEditorActionListener implements TextView.OnEditorActionListener {
	final MainActivity activity;

	SearchEditorActionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean ret = false;
		// Only these two actions are consumed; any other returns false so the default handling
		// still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
			ret = true;
			MainActivity.hideSearchLayout(activity);
			activity.serviceName = view.getText().toString().trim();
			// Whitespace-only input leaves serviceName null and starts no search, though the
			// search panel has already been hidden.
			if (activity.serviceName.length() == 0)
				activity.serviceName = null;
			else {
				((TextView) activity.findViewById(R.id.searchServiceName)).setText(activity.serviceName);
				view.setText("");
				activity.findViewById(R.id.bottom_bar_searching_layout).setVisibility(View.VISIBLE);
				String latitude = AppSession.latitude;
				String longitude = AppSession.longitude;
				if (activity.currentLatLng != null) {
					latitude = String.valueOf(activity.currentLatLng.latitude);
					longitude = String.valueOf(activity.currentLatLng.longitude);
				}
				// Category is passed as null so the typed name alone filters results; coordinates
				// prefer currentLatLng over the session values.
				activity.searchNearby(latitude, longitude, String.valueOf(activity.zoom),
                        null, activity.serviceName);
			}
		}
		return ret;
	}
}
