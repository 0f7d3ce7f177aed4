/*
 * Runs a nearby search with the coordinates, zoom, category and service name captured when the
 * listener is built, once the dialog button it is attached to is pressed.
 */
package ralvilin.popup.main;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	private final String latitude;
	private final String longitude;
	private final String zoom;
	private final String categoryId;
	private final String serviceName;

	DialogConfirmListener(MainActivity activity,
                          String latitude, String longitude, String zoom, String categoryId, String serviceName) {
		this.activity = activity;
		this.latitude = latitude;
		this.longitude = longitude;
		this.zoom = zoom;
		this.categoryId = categoryId;
		this.serviceName = serviceName;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		activity.searchNearby(latitude, longitude, zoom, categoryId, serviceName);
	}
}
