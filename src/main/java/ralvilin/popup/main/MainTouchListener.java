/*
 * Watches raw touches on MainActivity's map container. A finger down suppresses camera updates,
 * marks the camera as moved and clears the pending initial search, so MainLocationReceiver stops
 * jumping the map to the first fix.
 */
package ralvilin.popup.main;

import android.view.MotionEvent;

import ralvilin.popup.function.MapContainer;

final class MainTouchListener implements MapContainer.OnDispatchTouchListener {
    final MainActivity mainActivity;

    MainTouchListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onDispatchTouch(MotionEvent ev) {
        // Camera updates stay suppressed while a finger is down. Any other action leaves the flag
        // unchanged.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.mainActivity.suppressCameraUpdate = true;
                MainActivity.markCameraMoved(this.mainActivity);
                MainActivity.clearInitialSearchPending(this.mainActivity);
                break;
            // Cancel is treated like up, so an interrupted gesture does not leave updates
            // suppressed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.mainActivity.suppressCameraUpdate = false;
                break;
        }
    }
}
