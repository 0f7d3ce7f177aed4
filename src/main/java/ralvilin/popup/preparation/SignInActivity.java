/*
 * Signs a user in with email and password. A shared TextWatcher keeps formValid current; both the
 * title bar's right button and the password field's Done key read it, build a ContentValues
 * holding the email and an MD5 hex of the password, and pass it to startLogin. startLogin checks
 * connectivity, shows a loading indicator and runs at most one LoginTask at a time. That task
 * posts a multipart request, and on a result of 1 it stores the session details through AppSession
 * and opens the home route. onDestroy cancels any unfinished task.
 */
package ralvilin.popup.preparation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TitleBarView;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity
{
	/**
	 * The current login task. startLogin creates a new one only when this is null or FINISHED, and
	 * onDestroy cancels and clears it.
	 */
	private LoginTask loginTask = null;
	private AppSession helper;
	/**
	 * True only when the email is non-empty and the password has at least six characters. It is
	 * recomputed after every edit in either field.
	 */
	boolean formValid = false;
	/**
	 * Set to this activity in onCreate. The network check, the dialogs and LoginTask all use it,
	 * so it must be set before any click can reach startLogin.
	 */
	Context context;
	private TextWatcher textWatcher = new TextWatcher() {
		public final void onTextChanged(CharSequence s, int start,
				int before, int count) {}
		
		public final void beforeTextChanged(CharSequence s, int start,
				int count, int after) {}
		
		public final void afterTextChanged(Editable s) {
			boolean emailReady = ((EditText)findViewById(R.id.email_edit_text)).getText().toString().length() > 0;
			// Example: with an email entered, a five-character password keeps formValid false, and
			// typing a sixth character makes it true.
			boolean passwordReady = ((EditText)findViewById(R.id.password_edit_text)).getText().toString().length() >= 6;
			if (emailReady && passwordReady) {
				formValid = true;
			} else {
				formValid = false;
			}
		}
	};
	
	// 计算MD5十六进制摘要
	private static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF maps a signed byte into 0 to 255. For example, byte -1 becomes
				// 255 and prints as ff rather than ffffffff.
				String hex = Integer.toHexString(b & 0xFF);
				// Pads single-digit values so that every byte gives two characters, e.g. 0x0a
				// gives 0a. The 16-byte digest therefore always becomes 32 characters.
				while( hex.length() < 2 )
					hex = "0" + hex;
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/// 登录
	private void startLogin(final ContentValues values) {
		// With no network, no task starts. A non-cancelable alert offers retry, which calls
		// startLogin again with the same values, or close, which does nothing.
		if (AppSession.isNetworkAvailable(context)) {
			// A second tap while a task is pending or running is ignored, and no extra loading
			// indicator is shown for it.
			if (loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED) {
				helper.showLoading(context);
				loginTask = new LoginTask(values);
				// From Honeycomb on, a plain execute shares one serial queue, so executeOnExecutor
				// with a new cached pool runs this task outside it.
				if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
					loginTask.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					loginTask.execute();
				}
			}
		} else {
			AlertDialog.Builder alertDialog = AppSession.createDialogBuilder(context);
			alertDialog.setTitle("Alert");
			alertDialog.setMessage("Network connection fail.");
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("retry", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					startLogin(values);
				}
			});
			alertDialog.setNegativeButton("close", new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 加载界面
		setContentView(View.inflate(this, R.layout.sign_in_page, null));
		
		// 设定语言
		helper = AppSession.getInstance(this);
		helper.applyLanguageSetting(this);
		
		context = this;
		
		// 设置Facebook按钮高度
		View fbBtn = findViewById(R.id.fb_button);
		// Height is the screen width less 20dp, truncated to an int, then scaled. For example, a
		// difference of 300 gives round(300 * 0.13333334) = 40.
		int fbBtnHeight = (int) (AppSession.getScreenWidth(this) - AppSession.scaleDp(20f, this));
		fbBtnHeight = Math.round(fbBtnHeight * 0.13333334f);
		fbBtn.getLayoutParams().height = fbBtnHeight;
		
		// 设置标题栏按钮功能
		((TitleBarView)findViewById(R.id.title_bar_view)).setLeftButtonOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TitleBarView)findViewById(R.id.title_bar_view)).setRightButtonOnClickListener(new View.OnClickListener() {
			// The same body appears in the password field's Done handler below, so any change to
			// the submitted fields must be made in both places.
			public void onClick(View v) {
					// 如果填写了邮箱和密码
					if (formValid) {
						// 组装登录参数
						ContentValues cv = new ContentValues();
						cv.put("email", ((EditText)findViewById(R.id.email_edit_text)).getText().toString());
						// Only the MD5 hex of the password is sent. The email is sent exactly as
						// typed, without trimming.
						cv.put("password", md5Hex(((EditText)findViewById(R.id.password_edit_text)).getText().toString()));
						
						// 启动登录异步程序
						startLogin(cv);
					} else {
						// 如果没有填写完整，提示错误
						AlertDialog.Builder ab = AppSession.createDialogBuilder(SignInActivity.this);
						ab.setMessage(R.string.please_fill_in_all_the_fields);
						ab.setPositiveButton(R.string.OK, null);
						ab.create().show();
					}
			}
		});
		
		// 设定Facebook登录按钮事件
		findViewById(R.id.fb_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppSession.openUrl("popup://facebookLogin", context, null);
			}
		});
		
		// 设置文本输入框事件，用以判断表单是否填写完整
		((EditText)findViewById(R.id.email_edit_text)).addTextChangedListener(textWatcher);
		((EditText)findViewById(R.id.password_edit_text)).addTextChangedListener(textWatcher);
		((EditText)findViewById(R.id.password_edit_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action submits. Returning false keeps the framework's default
				// handling for every action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// 如果填写了邮箱和密码
					if (formValid) {
						// 组装登录参数
						ContentValues cv = new ContentValues();
						cv.put("email", ((EditText)findViewById(R.id.email_edit_text)).getText().toString());
						cv.put("password", md5Hex(((EditText)findViewById(R.id.password_edit_text)).getText().toString()));
						
						// 启动登录异步程序
						startLogin(cv);
					} else {
						// 如果没有填写完整，提示错误
						AlertDialog.Builder ab = AppSession.createDialogBuilder(SignInActivity.this);
						ab.setMessage(R.string.please_fill_in_all_the_fields);
						ab.setPositiveButton(R.string.OK, null);
						ab.create().show();
					}
				}
				return false;
			}
		});
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		// cancel(true) may interrupt the request thread, and a cancelled AsyncTask gets
		// onCancelled instead of onPostExecute, so no navigation follows a destroyed activity.
		if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
			loginTask.cancel(true);
			loginTask = null;
		}
	}
	
	/// 登录异步模块
	private final class LoginTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * The form fields to post. onPostExecute also reads the email back from here after a
		 * successful login.
		 */
		private ContentValues values;
		
		public LoginTask(ContentValues values) {
			this.values = values;
		}
		
		/**
		 * Sends the login POST synchronously on the background thread. Any exception, including a
		 * timeout, is printed and leaves the result null, which onPostExecute reports as a network
		 * failure.
		 */
		private String requestLogin() {
			// 初始化错误时返回的值
            String response = null;
			
			try {
				BasicHttpParams httpParameters = new BasicHttpParams();
				// The connect timeout comes from the apiTimeout preference and defaults to 30000
				// ms. The read timeout is left at the client default.
				HttpConnectionParams.setConnectionTimeout(httpParameters, AppSession.getIntPref(context, "apiTimeout", 30000));
				
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				// The base address comes from the DYNAMIC_URL preference, with a built-in
				// fallback, and the Login command is added as a query parameter.
				HttpPost httpRequest = new HttpPost(AppSession.getStringPref(context, "DYNAMIC_URL", "https://m.service.example") + "/api?cmd=Login");
				MultipartEntity postBody = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				// Each entry becomes a UTF-8 text part named by its key, such as email and
				// password from the form.
				if (values != null && values.size() != 0) {
					Iterator<Map.Entry<String, Object>> it = values.valueSet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Object> entry = it.next();
						String key = entry.getKey().toString();
						String value = entry.getValue() != null ? entry.getValue().toString() : null;
						
						postBody.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
					}
				}
				
				// 添加必须的参数，如LOCALE, APPBUNDLEID等
				postBody.addPart("locale", new StringBody(AppSession.getLanguage2(context)));
				// Every login also carries the locale, the helper's bundleId and its uuid, added
				// after the caller's values.
				postBody.addPart("appBundleID", new StringBody(helper.bundleId));
				postBody.addPart("UUID", new StringBody(helper.uuid));
				
				httpRequest.setEntity(postBody);
				// A null charset lets EntityUtils take the charset from the response's
				// Content-Type, falling back to ISO-8859-1.
				response = EntityUtils.toString(httpClient.execute(httpRequest).getEntity(), (Charset) null);
            } catch (Exception e) {
				e.printStackTrace();
            }
			
			return response;
		}
		
		protected Object doInBackground(Object... params) {
			return requestLogin();
		}
		
		protected void onCancelled()
		{
			super.onCancelled();
		}
		
		protected void onPostExecute(Object result)
		{
			String response = (String)result;
            // The loading indicator is hidden before parsing, so it clears on success, on a server
            // error and on malformed JSON alike.
            if (!isCancelled()) {
				helper.hideLoading(context);
				if (response != null) {
					try {
						// The response must be a JSON array. Each element with a result field is
						// handled in order, and elements without one are skipped.
						JSONArray arr = new JSONArray(response);
						for (int i = 0; arr.length() > i; i++) {
							JSONObject json = arr.getJSONObject(i);
							if (json.has("result")) {
								// Only a result of exactly 1 counts as success. Any other value
								// sends the whole object to helper.handleServerAction.
								if (json.getInt("result") == 1) {
									// 登录成功
									// 设定已登录
									AppSession.setBoolPref(context, "LogedIn", true);
									
									// 设定用户id
									if (json.has("userid")) {
										AppSession.setStringPref(context, "userid", json.getString("userid"));
									}
									if (json.has("userProfileImageURL")) {
										AppSession.setUserProfileImage(context, json.getString("userProfileImageURL"));
									}
									// The display name joins whichever parts exist, with a space
									// only between both. For example, first "A" and last "B" give
									// "A B", and a last name "B" alone gives "B".
									if (json.has("firstName") || json.has("lastName")) {
										String userName = "";
										if (json.has("firstName")) {
											userName += json.getString("firstName");
											AppSession.setUserFirstName(context, json.getString("firstName"));
										}
										if (json.has("lastName")) {
											if (userName.length() > 0) userName += " ";
											
											userName += json.getString("lastName");
											AppSession.setUserLastName(context, json.getString("lastName"));
										}
										
										AppSession.setUserName(context, userName);
									}
									// The stored email comes from the submitted values, not from
									// the response, so it is kept as the user typed it.
									if (values.containsKey("email")) {
										AppSession.setUserEmail(context, values.getAsString("email"));
									}
									
									// Device info is sent after the id, image and name are stored,
									// and before the home route opens.
									helper.sendDeviceInfo(context, false);
									
									AppSession.openUrl("popup://home", context, null);
								} else {
									// 处理服务器返回的错误
									helper.handleServerAction(context, context, json);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// A null response means requestLogin hit an exception, such as a connect
					// timeout or an unreachable host.
					AppSession.createAlertDialog(context, "Alert", "Network connection fail.").show();
				}
			}
		}
	}
}
