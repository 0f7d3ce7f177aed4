/*
 * Settings screen that shows the app version, highlights the current language and offers sign-out.
 * A sign-out click goes through LogoutRequestListener. With a network, it shows a loading view and
 * runs LogoutTask, which posts locale, bundle id and UUID as multipart form data to the server's
 * Logout command in the background. On the main thread, each entry of the JSON array reply either
 * opens the main screen or goes to AppSession.handleServerAction. Without a network, a dialog
 * offers retry or close instead.
 */
package ralvilin.popup.account;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.PopupBaseActivity;

import java.nio.charset.Charset;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends PopupBaseActivity {
	AppSession utils;
	Context context;
	private View.OnClickListener languageClickListener = new LanguageToggleListener(this);
	String locale;

	/**
	 * Holds the current logout request. A new one starts only when none exists or the last one has
	 * FINISHED, so taps while a request is pending or running are ignored.
	 */
	LogoutTask logoutTask = null;

	/**
	* Handles the logout click event.
	*/
	class LogoutRequestListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			if (utils.isNetworkAvailable(context)) {
				if (logoutTask == null || logoutTask.getStatus() == AsyncTask.Status.FINISHED) {
					utils.showLoading(context);
					logoutTask = new LogoutTask();
					// executeOnExecutor exists only from Honeycomb on; each call gets a new cached
					// pool instead of the shared serial executor, and older versions fall back to
					// execute.
					if(AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
						logoutTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
					}else{
						logoutTask.execute(new Void[0]);
					}
				}
			} else {
				AlertDialog.Builder adBuilder = utils.createDialogBuilder(context);
				adBuilder.setTitle("Alert");
				adBuilder.setMessage("Network connection fail.");
				adBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				adBuilder.setCancelable(false);
				// The dialog is not cancelable, so the user must choose retry through
				// SettingsConfirmListener or close through SettingsNoopListener.
				adBuilder.setPositiveButton("retry", new SettingsConfirmListener(SettingsActivity.this));
				adBuilder.setNegativeButton("close", new SettingsNoopListener(SettingsActivity.this));
				adBuilder.show();
			}
		}
	}

	/**
	 * Lets other classes run the same logout flow; onClick never reads its View argument, so null
	 * is accepted.
	 */
	static void performLogout(SettingsActivity activity) {
		activity.new LogoutRequestListener().onClick(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_page);
		utils = AppSession.getInstance(this);
		context = this;

		// set the app version into the textview
		TextView versionView = (TextView) findViewById(R.id.app_version_string);
		versionView.setText(utils.getVersionName(this));

		if (utils.isFacebookLoggedIn(this)) {
			findViewById(R.id.change_password_btn).setVisibility(View.GONE);
		}

		// Only "zh_TW" highlights the Traditional Chinese button with the title-bar colour; any
		// other locale value highlights the English button.
		locale = utils.getLanguage2(context);

		if(locale.equals("zh_TW")){
			findViewById(R.id.language_tw).setBackgroundColor(utils.parseColor(utils.getStringRes(context, R.color.popup_title_bar_bg)));	
			findViewById(R.id.language_eng).setBackgroundColor(utils.parseColor("#98999e"));
		}else{
			findViewById(R.id.language_tw).setBackgroundColor(utils.parseColor("#98999e"));	
			findViewById(R.id.language_eng).setBackgroundColor(utils.parseColor(utils.getStringRes(context, R.color.popup_title_bar_bg)));
		}
		findViewById(R.id.language_tw).setOnClickListener(languageClickListener);
		findViewById(R.id.language_eng).setOnClickListener(languageClickListener);		
		findViewById(R.id.sign_out_btn).setOnClickListener(new LogoutClickListener(this));
	}	

	private final class LogoutTask  extends AsyncTask<Object, Void, String> {
		@Override
		protected final String doInBackground( final Object... params ) {
			return requestLogout();
		}

		@Override
		protected final void onPostExecute(final String result) {
			// The reply is handled only if the task was not cancelled; a cancelled task does no UI
			// work here.
			if (!isCancelled()) {
				// Handle invalid response otherwise, do nothing except take the
				// user to the main activity
				utils.hideLoading(context);
				// A null result means the request threw or returned nothing readable; the loading
				// view is hidden and nothing else happens.
				if (result != null) {
					try {
						JSONArray myJsonArray	= new JSONArray(result);
						// Each array entry that has a "result" key is handled on its own. A value
						// of 1 opens the main screen, any other value goes to handleServerAction,
						// and entries without the key are skipped. A JSONException stops the loop
						// at that entry.
						for(int i = 0; myJsonArray.length() > i; i++) {
							JSONObject myJsonObject = myJsonArray.getJSONObject(i);
							if(myJsonObject.has("result")){
								if(1 == myJsonObject.getInt("result")){
									AppSession.openUrl("popup://main", SettingsActivity.this, null);
								}else{
									utils.handleServerAction(context, context, myJsonObject);
								}
							}
						}	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();

		}

		/**
		* Handles the logout process by calling the api.
		*/
		private String requestLogout() {
			String result = null;
			try {
				// Setup the HttpClient.
				BasicHttpParams httpParameters = new BasicHttpParams();
				// The connect timeout comes from the apiTimeout preference, with 30000 ms as the
				// default; no socket read timeout is set.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
					utils.getIntPref(context, "apiTimeout", 30000));
				HttpClient httpClient = new DefaultHttpClient(httpParameters);

				// Set up the request with the needed api call
				String api = "/api?cmd=Logout";
				// The base URL comes from the DYNAMIC_URL preference, with a built-in fallback
				// address, and the Logout command is appended to it.
				String baseURL = utils.getStringPref(context, "DYNAMIC_URL",
					"https://m.appserver.example");
				HttpPost post = new HttpPost(baseURL + api);

				// Build the entity that will be in the body of the request
				MultipartEntity params = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
	             // Add string values to the request to be passed to the server
	             params.addPart("locale", new StringBody(utils.getLanguage2(context)));
	             params.addPart("appBundleID", new StringBody(utils.bundleId));
	             params.addPart("UUID", new StringBody(utils.uuid));
				// Set the request parameters
				post.setEntity(params);

				// Return the server get response

				result = EntityUtils
					.toString(httpClient
						.execute(post).getEntity(), (Charset) null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any exception, from building the body to reading the reply, is printed and leaves
			// result null, which onPostExecute treats as no reply.
			return result;
		}
	}
}
