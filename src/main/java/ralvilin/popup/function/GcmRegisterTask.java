/*
 * Registers the device for Google Cloud Messaging off the main thread, keeping the client and
 * registration id on the shared session. On success it reports the token and then persists the id.
 * On IOException it saves the error text under gcmErrorLog and sends device info with false
 * instead. The returned error string is dropped by the empty onPostExecute.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

final class GcmRegisterTask extends AsyncTask {

    final AppSession session;
    private final Context context;

    GcmRegisterTask(AppSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
	protected Object doInBackground(Object... params) {
		return registerGcm();
	}

    @Override
	protected void onPostExecute(Object result) {
	}

    private String registerGcm() {
		String error = "";
		try {
			if (this.session.gcm == null) {
				this.session.gcm = GoogleCloudMessaging.getInstance(this.context);
			}
			this.session.gcmRegId = this.session.gcm.register("YOUR_GCM_SENDER_ID");
			this.session.registerToken(this.context);
			AppSession.storeRegistrationId(this.context, this.session.gcmRegId);
		} catch (IOException e) {
			error = "Error :" + e.getMessage();
			AppSession.setStringPref(this.context, "gcmErrorLog", error);
			this.session.sendDeviceInfo(this.context, false);
		}
		return error;
	}
}
