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
        // ACTION_DOWN (0) locks the camera and ACTION_UP (1) or ACTION_CANCEL (3) unlocks it. All
        // other actions, such as moves, leave cameraLocked unchanged.
        switch (motionEvent.getAction()) {
            case 0:
                activity.cameraLocked = true;
                return;
            case 1:
            case 3:
                activity.cameraLocked = false;
                return;
            default:
                return;
        }
    }
}
