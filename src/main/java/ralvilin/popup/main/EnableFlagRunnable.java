/*
 * Runnable that, when run, sets the static AppSession.enabled flag to true, which is state shared
 * across the app.
 */
package ralvilin.popup.main;

import ralvilin.popup.function.AppSession;

final class EnableFlagRunnable implements Runnable {
    final PopupApp app;

    EnableFlagRunnable(PopupApp popupApp) {
        this.app = popupApp;
    }

    @Override
    public final void run() {
        AppSession.enabled = true;
    }
}
