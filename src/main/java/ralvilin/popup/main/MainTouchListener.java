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
        // 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL, so camera updates stay
        // suppressed while a finger is down. Any other action leaves the flag unchanged.
        switch (ev.getAction()) {
            case 0:
                this.mainActivity.suppressCameraUpdate = true;
                MainActivity.markCameraMoved(this.mainActivity);
                MainActivity.clearInitialSearchPending(this.mainActivity);
                break;
            case 1:
            case 3:
                this.mainActivity.suppressCameraUpdate = false;
                break;
        }
    }
}
