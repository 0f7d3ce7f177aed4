/*
 * Holds MainMenuActivity only to reach its context, which is read at run time and passed to the
 * static AppSession.hideSuccessBanner.
 */
package ralvilin.popup.main;

import ralvilin.popup.function.AppSession;

/**
 * When run, hides the success banner through the activity's context.
 */
final class MenuBannerDismissRunnable implements Runnable {
	final MainMenuActivity activity;

	MenuBannerDismissRunnable(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		AppSession.hideSuccessBanner(activity.context);
	}
}
