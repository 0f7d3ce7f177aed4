/*
 * Routes a click on PopLocationActivity's save control to its static finishWithMapCenter; the
 * clicked view is ignored and the listener keeps no state.
 */
package ralvilin.popup.main;

import android.view.View;

final class SaveLocationClickListener implements View.OnClickListener {
    final PopLocationActivity activity;

    SaveLocationClickListener(PopLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Returning the map center happens in PopLocationActivity.finishWithMapCenter.
        PopLocationActivity.finishWithMapCenter(this.activity);
    }
}
