/*
 * Recentres whichever map is active on the first search result, using the Baidu map when the app
 * session is initialized and the Google map otherwise.
 */
package ralvilin.popup.main;

import android.content.ContentValues;
import android.view.View;

import ralvilin.popup.function.AppSession;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

final class CameraClickListener implements View.OnClickListener {
	final MainActivity activity;

	CameraClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		if (AppSession.isInitialized()) {
			ContentValues values = (ContentValues) activity.searchResults.get(0);
            // Latitude is lowered by 0.0003 before the point is converted to Baidu coordinates;
            // longitude passes through unchanged and the zoom comes from baiduLocationZoom.
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(
                    AppSession.convertToBaidu((double) (values.getAsFloat("lat").floatValue() - 0.0003F),
                            (double) values.getAsFloat("lng").floatValue()), activity.baiduLocationZoom
            );
            activity.baiduMap.animateMapStatus(update);
		} else if (activity.googleMap != null && activity.searchResults != null &&
                activity.searchResults.size() > 0 && view.getVisibility() == View.VISIBLE) {
			// The Google path applies the same 0.0003 latitude offset but zooms to defaultZoom,
			// and runs only when the map exists, there is at least one result and the clicked view
			// is visible.
			ContentValues values = (ContentValues) activity.searchResults.get(0);
			LatLng latLng = new LatLng(values.getAsFloat("lat") - 0.0003F,
                    values.getAsFloat("lng").floatValue());
            activity.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, activity.defaultZoom));
		}
	}
}
