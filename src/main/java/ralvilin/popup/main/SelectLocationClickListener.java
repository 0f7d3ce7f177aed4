/*
 * Opens the location picker page for AddPopActivity through AppSession.openUrl and seeds it with
 * the coordinates already stored on the activity's serviceInfo. Values travel in a ContentValues
 * under the keys latitude, longitude, bdLatitude and bdLongitude.
 */
package ralvilin.popup.main;

import android.content.ContentValues;
import android.view.View;

import ralvilin.popup.function.AppSession;

final class SelectLocationClickListener implements View.OnClickListener {
    final AddPopActivity activity;

    SelectLocationClickListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    @Override
    public final void onClick(View view) {
        // Built fresh on every click, so nothing from an earlier click carries over.
        ContentValues intentData = new ContentValues();
        // Coordinates are passed only when neither latitude nor longitude is exactly 0.0.
        // Otherwise the location page opens with empty data.
        if (!(this.activity.serviceInfo.latitude.doubleValue() == 0.0d || this.activity.serviceInfo.longitude.doubleValue() == 0.0d)) {
            intentData.put("latitude", this.activity.serviceInfo.latitude);
            intentData.put("longitude", this.activity.serviceInfo.longitude);
            // Each bd value is checked on its own, so the page can receive one without the other.
            if (this.activity.serviceInfo.bdLatitude.doubleValue() != 0.0d) {
                intentData.put("bdLatitude", this.activity.serviceInfo.bdLatitude);
            }
            if (this.activity.serviceInfo.bdLongitude.doubleValue() != 0.0d) {
                intentData.put("bdLongitude", this.activity.serviceInfo.bdLongitude);
            }
            intentData.put("latitude", this.activity.serviceInfo.latitude);
            intentData.put("longitude", this.activity.serviceInfo.longitude);
        }
        // The location page always opens, with or without a stored position.
        AppSession.openUrl("popup://poplocation", this.activity.context, intentData);
    }
}
