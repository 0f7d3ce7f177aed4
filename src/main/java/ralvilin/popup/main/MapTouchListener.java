package ralvilin.popup.main;

import android.view.MotionEvent;

import ralvilin.popup.function.MapContainer;

final class MapTouchListener implements MapContainer.OnDispatchTouchListener {
    final PopLocationActivity activity;

    MapTouchListener(PopLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDispatchTouch(MotionEvent motionEvent) {
        PopLocationActivity activity = this.activity;
        // ACTION_DOWN locks the camera and ACTION_UP or ACTION_CANCEL unlocks it. All
        // other actions, such as moves, leave cameraLocked unchanged.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activity.cameraLocked = true;
                return;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.cameraLocked = false;
                return;
            default:
                return;
        }
    }
}
