package ralvilin.popup.function;

import android.content.Context;

final class PopupRunnable implements Runnable {

    final AppSession session;
    private final Context context;

    PopupRunnable(AppSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
	public void run() {
		this.session.hideEarnPointsBanner(this.context);
	}
}
