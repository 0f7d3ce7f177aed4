/*
 * Defers hiding the success banner for PopsRequestsActivity; the activity's context is read only
 * at run time and handed to the static AppSession helper.
 */
package ralvilin.popup.main;

import ralvilin.popup.function.AppSession;

final class RequestsBannerDismissRunnable implements Runnable {
    final PopsRequestsActivity activity;

    RequestsBannerDismissRunnable(PopsRequestsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Takes down the success banner whenever this runnable is executed.
        AppSession.hideSuccessBanner(this.activity.context);
    }
}
