package ralvilin.popup.function;

import android.content.Context;

final class DeviceInfoRetryRunnable implements Runnable {

    final AppSession session;
    private final Context context;
    private final boolean flag;

    DeviceInfoRetryRunnable(AppSession session, Context context, boolean flag) {
        this.session = session;
        this.context = context;
        this.flag = flag;
    }

    @Override
	public void run() {
		this.session.sendDeviceInfo(this.context, this.flag);
	}
}
