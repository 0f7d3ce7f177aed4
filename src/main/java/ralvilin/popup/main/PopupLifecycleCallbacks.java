/*
 * Tracks whether any of PopupApp's activities is in front, using the app's uiHandler, pendingTask
 * and delayMillis. Moving between two activities pauses one and resumes the next, so the resume
 * cancels the queued task and enabled stays false. Only a pause with no resume inside delayMillis
 * lets the task run. The other lifecycle events are ignored.
 */
package ralvilin.popup.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ralvilin.popup.function.AppSession;

/**
 * Keeps AppSession.enabled false while an activity of the app is in front. A pause posts the
 * app's EnableFlagRunnable after delayMillis; a resume within that time cancels it.
 */
final class PopupLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final PopupApp app;

    PopupLifecycleCallbacks(PopupApp popupApp) {
        this.app = popupApp;
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        AppSession.enabled = false;
        // removeCallbacks does nothing when no task is queued, so a resume with no earlier pause
        // is harmless.
        this.app.uiHandler.removeCallbacks(this.app.pendingTask);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        this.app.uiHandler.postDelayed(this.app.pendingTask, this.app.delayMillis);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
