/*
 * Defers a call to AppSession.sendDeviceInfo: the session, context and first-launch flag are
 * captured at construction and passed unchanged whenever the runnable executes.
 */
package ralvilin.popup.function;

import android.content.Context;

final class DeviceInfoRetryRunnable implements Runnable {

    final AppSession session;
    private final Context context;
    private final boolean firstLaunch;

    DeviceInfoRetryRunnable(AppSession session, Context context, boolean firstLaunch) {
        this.session = session;
        this.context = context;
        this.firstLaunch = firstLaunch;
    }

    @Override
	public void run() {
		this.session.sendDeviceInfo(this.context, this.firstLaunch);
	}
}
