/*
 * Defers AppSession.hideEarnPointsBanner for the captured context, so the banner can be hidden at
 * a later point by whatever runs this Runnable.
 */
package ralvilin.popup.function;

import android.content.Context;

final class HideBannerRunnable implements Runnable {

    final AppSession session;
    private final Context context;

    HideBannerRunnable(AppSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
	public void run() {
		this.session.hideEarnPointsBanner(this.context);
	}
}
