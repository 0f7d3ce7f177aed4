package ralvilin.popup.main;

import android.content.DialogInterface;

/**
 * Holds the arguments of one search so that confirming the dialog reruns searchNearby with the
 * same values. The button index is ignored.
 */
final class DialogConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final String latitude;
	private final String longitude;
	private final String distance;
	private final String type;
	private final String keyword;

	DialogConfirmListener(MainActivity activity,
                          String latitude, String longitude, String distance, String type, String keyword) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.type = type;
		this.keyword = keyword;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		activity.searchNearby(latitude, longitude, distance, type, keyword);
	}
}
