/*
 * Opens the user info screen for a tapped Baidu marker.
 */
package ralvilin.popup.main;

import android.content.ContentValues;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;

final class MarkerClickListener implements BaiduMap.OnMarkerClickListener {
	final MainActivity activity;

	MarkerClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onMarkerClick(Marker marker) {
		// The marker's extra info holds an int under "id" that is used as the index into
		// searchResults; returning true consumes the tap.
		int index = marker.getExtraInfo().getInt("id");
		MainActivity.openUserInfo(activity, (ContentValues) activity.searchResults.get(index));
		return true;
	}
}
