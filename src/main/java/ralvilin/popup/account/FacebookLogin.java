/*
 * Runs a Facebook sign-in and then logs the user into the app's own server with the resulting
 * token. onCreate initialises the Facebook SDK, registers a callback manager and token tracker,
 * and then either finishes at once when a session already exists or starts the Facebook login UI.
 * handleAccessToken takes a token: if the app already records a Facebook login it only replays
 * pending clicks, and otherwise it fetches the Graph profile asynchronously. startLoginTask runs
 * LoginTask, which POSTs the token, email, bundle id, UUID and locale and parses a JSON array
 * reply. On success the reply is persisted to AppSession preferences; other reply fields can show
 * messages, navigate or build a multi-button alert. The busy flag keeps overlapping tokens from
 * starting a second login.
 */
package ralvilin.popup.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLogin extends Activity {
    /**
     * Token string sent as access_token and saved under the AccessToken preference on success; set
     * back to null once that login has been stored.
     */
    String accessToken;
    protected AppSession appHelper;
    private CallbackManager callbackManager;
    private AccessTokenTracker tokenTracker;
    Context context = null;
    /**
     * Set when handleAccessToken starts a login, and reset after a non-empty reply is parsed or
     * when the user turns out to be logged in already; while it is true, new tokens start nothing.
     */
    boolean busy = false;
    /**
     * Cleared after a parsed reply, or when a token arrives while a login is already running.
     */
    protected boolean loginPending = false;
    String email = null;
    String userName = null;
    String facebookId = null;
    String imageUrl = null;

    /**
     * Sends the login request on a background thread and applies the reply on the UI thread;
     * clickOnLogin decides whether the view in appHelper.listenerRef is clicked after a successful
     * login.
     */
    private final class LoginTask extends AsyncTask<String, Void, String> {
        private boolean clickOnLogin = false;

        public LoginTask(boolean clickLogin) {
            this.clickOnLogin = clickLogin;
        }

        /**
         * Builds a form-encoded POST from the activity's current fields. Any exception (network,
         * encoding or timeout) is printed and becomes null, which onPostExecute treats as a failed
         * login.
         */
        private String requestLogin(String... params) {
            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                // The connection timeout comes from the apiTimeout preference, with a built-in
                // default when it is unset.
                HttpConnectionParams.setConnectionTimeout(httpParams, AppSession.getIntPref(FacebookLogin.this.context, "apiTimeout", 30000));
                HttpClient httpclient = new DefaultHttpClient(httpParams);
                // The endpoint follows whatever DYNAMIC_URL holds, falling back to a built-in
                // base, with the FacebookLogin command appended.
                String loginUrl = AppSession.getStringPref(FacebookLogin.this.context, "DYNAMIC_URL", "https://m.service-api.example") + "/api?cmd=FacebookLogin";
                ArrayList<BasicNameValuePair> mDataList = new ArrayList<>();
                mDataList.add(new BasicNameValuePair("access_token", FacebookLogin.this.accessToken));
                // Email is left out of the form, rather than sent empty, while it has not been
                // set.
                if (FacebookLogin.this.email != null) {
                    mDataList.add(new BasicNameValuePair("email", FacebookLogin.this.email));
                }
                mDataList.add(new BasicNameValuePair("appBundleID", FacebookLogin.this.appHelper.bundleId));
                mDataList.add(new BasicNameValuePair("UUID", FacebookLogin.this.appHelper.uuid));
                // Any non-null first argument, whatever its value, marks the request as confirmed
                // by the user.
                if (params[0] != null) {
                    mDataList.add(new BasicNameValuePair("UserConfirm", "Y"));
                }
                String lang = AppSession.getLanguage2(FacebookLogin.this.context);
                mDataList.add(new BasicNameValuePair("locale", lang));
                HttpPost request = new HttpPost(loginUrl);
                request.setEntity(new UrlEncodedFormEntity(mDataList, "UTF-8"));
                // A null charset lets EntityUtils use the charset declared by the response, or the
                // library default.
                return EntityUtils.toString(httpclient.execute(request).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override // android.os.AsyncTask
        protected final String doInBackground(String... paramArrayOfString) {
            return requestLogin(paramArrayOfString);
        }

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(String response) {
            // Set by any result object that carries no alert fields and never cleared inside the
            // loop, so the activity closes only after every object is handled and the flags are
            // reset.
            boolean finishWhenDone = false;
            if (response != null && response.length() != 0) {
                try {
                    // The reply must be a JSON array; a parse failure is only printed, and busy
                    // and loginPending are then left unchanged.
                    JSONArray jsonData = new JSONArray(response);
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jObj = jsonData.getJSONObject(i);
                        // An object without a result key ends the Facebook session and closes the
                        // activity.
                        if (jObj.has("result")) {
                            String result = jObj.getString("result");
                            // Result "1" is success: the login flag, user id, token, email, name
                            // and image are written to preferences before the in-memory copies are
                            // cleared.
                            if (result.equals("1")) {
                                AppSession.setBoolPref(FacebookLogin.this.context, "LogedIn", true);
                                AppSession.setStringPref(FacebookLogin.this.context, "userid", jObj.getString("userid"));
                                AppSession.setStringPref(FacebookLogin.this.context, "AccessToken", FacebookLogin.this.accessToken);
                                // An image URL from the server replaces any imageUrl already held.
                                if (jObj.has("imageURL1")) {
                                    FacebookLogin.this.imageUrl = jObj.getString("imageURL1");
                                }
                                AppSession.setUserEmail(FacebookLogin.this.context, FacebookLogin.this.email);
                                AppSession.setStringPref(FacebookLogin.this.context, "userName", FacebookLogin.this.userName);
                                AppSession.setUserProfileImage(FacebookLogin.this.context, FacebookLogin.this.imageUrl);
                                // Marks the login as a Facebook one; handleAccessToken later takes
                                // LogedIn true with this flag false to mean no server call is
                                // needed.
                                AppSession.setBoolPref(FacebookLogin.this.context, "isRalvilinLogedIn", false);
                                // Replays the click that was waiting for login, if the listener
                                // reference still returns a view.
                                if (this.clickOnLogin) {
                                    View listener = FacebookLogin.this.appHelper.listenerRef.get();
                                    if (listener != null) {
                                        listener.performClick();
                                    }
                                }
                                // These must stay after the preference writes above, which read
                                // these fields.
                                FacebookLogin.this.userName = null;
                                FacebookLogin.this.email = null;
                                FacebookLogin.this.facebookId = null;
                                FacebookLogin.this.imageUrl = null;
                                FacebookLogin.this.accessToken = null;
                                FacebookLogin.this.appHelper.sendDeviceInfo(FacebookLogin.this.context, false);
                                AppSession.openUrl("popup://home", FacebookLogin.this.context, null);
                            } else if (result.equals("0") && jObj.has("message")) {
                                AlertDialog.Builder alert = AppSession.createMessageDialog(FacebookLogin.this.context, jObj.getString("message"));
                                alert.create().show();
                            }
                            // jumpToPageURL is followed whatever the result value was.
                            if (jObj.has("jumpToPageURL")) {
                                AppSession.closeAndNavigate(FacebookLogin.this.context, FacebookLogin.this, jObj.getString("jumpToPageURL"));
                            }
                            // An alert keeps the activity open so the user can pick a button;
                            // without one the activity finishes after the loop.
                            if (jObj.has("alertBoxTitle") || jObj.has("alertBoxMessage")) {
                                FacebookLogin.this.showAlertBox(FacebookLogin.this.context, jObj, FacebookLogin.this, this.clickOnLogin);
                            } else {
                                finishWhenDone = true;
                            }
                        } else {
                            LoginManager.getInstance().logOut();
                            FacebookLogin.this.finish();
                        }
                    }
                    // Reset after every parsed reply, whatever its result, so a later token can
                    // start another login.
                    FacebookLogin.this.busy = false;
                    FacebookLogin.this.loginPending = false;
                    if (finishWhenDone) {
                        FacebookLogin.this.finish();
                    }
                } catch (JSONException jex) {
                    jex.printStackTrace();
                }
            } else {
                // A null or empty body, which includes any failed request, ends the Facebook
                // session and shows a failure dialog with an OK button.
                LoginManager.getInstance().logOut();
                FacebookLogin.this.showMessage("Login Failed");
            }
        }
    }

    /**
     * Does nothing for a null token or a token without a string. Otherwise it refreshes the saved
     * token when Facebook is logged in, then, unless busy, either replays pending actions or
     * fetches the profile to continue login.
     */
    void handleAccessToken(AccessToken token) {
        if (token != null && token.getToken() != null) {
            // The saved token is kept current even while a login is already running.
            if (AppSession.isFacebookLoggedIn(this.context)) {
                AppSession.setStringPref(this.context, "AccessToken", token.getToken());
            }
            if (!this.busy) {
                this.busy = true;
                if (token != null) {
                    this.accessToken = token.getToken();
                }
                boolean clickAfterLogin = AppSession.isSharePending(this.context);
                boolean publishPending = AppSession.isSharePermissionPending(this.context);
                // This is exactly the state written by a successful Facebook login, so the stored
                // listener is clicked directly with no server call.
                if (AppSession.getBoolPref(this.context, "LogedIn")
                        && !AppSession.getBoolPref(this.context, "isRalvilinLogedIn")) {
                    // already logged in through Facebook: only replay the pending click
                    this.busy = false;
                    if (clickAfterLogin) {
                        View listener = this.appHelper.listenerRef.get();
                        if (listener != null) {
                            listener.performClick();
                        }
                    }
                    // A share that needs publish rights is retried only when the current token
                    // actually holds publish_actions; the pending flag is cleared either way, so
                    // it is attempted once.
                    if (publishPending) {
                        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                        if (currentAccessToken != null
                                && currentAccessToken.getPermissions().contains("publish_actions")) {
                            View listener = this.appHelper.listenerRef.get();
                            if (listener != null) {
                                listener.performClick();
                            }
                        }
                        if (publishPending) {
                            AppSession.clearSharePermissionPending(this.context);
                        }
                    }
                } else {
                    // busy stays true while the Graph request for id, name, email and gender runs;
                    // its callback gets this activity and whether to click after login.
                    GraphRequest request = GraphRequest.newMeRequest(token, new ProfileFetchCallback(this, clickAfterLogin));
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,email,gender");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            } else {
                // A token arriving while busy only clears loginPending and leaves the running
                // login alone.
                this.loginPending = false;
            }
        }
    }

    /**
     * userConfirm becomes params[0], so null leaves UserConfirm out. From Honeycomb on, a fresh
     * cached thread pool runs the task instead of AsyncTask's default serial executor.
     */
    void startLoginTask(String userConfirm, boolean clickOnLogin) {
        LoginTask task = new LoginTask(clickOnLogin);
        if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(Executors.newCachedThreadPool(), userConfirm);
        } else {
            task.execute(userConfirm);
        }
    }

    /**
     * A null message gives a dialog with only the OK button.
     */
    void showMessage(String message) {
        AlertDialog.Builder builder = AppSession.createDialogBuilder(this);
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.OK, new FinishOnClickListener(this));
        builder.create().show();
    }

    void clearAccessToken() {
        this.accessToken = null;
    }

    /**
     * Ends the Facebook session before closing the activity.
     */
    void logOutAndFinish() {
        LoginManager.getInstance().logOut();
        finish();
    }

    void clearBusy() {
        this.busy = false;
    }

    /**
     * Builds an alert from the alertBox keys. Buttons are numbered from 1 and read until the first
     * missing label, so a gap ends the list; each listener gets its own next-page and jump URLs,
     * either of which may be null.
     */
    public final void showAlertBox(Context context, JSONObject jsonData, Object target, boolean isClickOnLogin) {
        try {
            AlertDialog.Builder alert = AppSession.createAlertDialogBuilder(context, jsonData.has("alertBoxTitle") ? jsonData.getString("alertBoxTitle") : null, jsonData.has("alertBoxMessage") ? jsonData.getString("alertBoxMessage") : null);
            boolean hasButton3 = jsonData.has("alertBoxButtonLabel3");
            for (int buttonCount = 1; jsonData.has("alertBoxButtonLabel" + buttonCount); buttonCount++) {
                String label = jsonData.getString("alertBoxButtonLabel" + buttonCount);
                String nextPage = jsonData.has("alertBoxButtonNextPageURL" + buttonCount) ? jsonData.getString("alertBoxButtonNextPageURL" + buttonCount) : null;
                String jumpToPage = jsonData.has("alertBoxButtonJumpToPageURL" + buttonCount) ? jsonData.getString("alertBoxButtonJumpToPageURL" + buttonCount) : null;
                ButtonActionListener bbListener = new ButtonActionListener(this, jumpToPage, context, target, nextPage, isClickOnLogin);
                // With a third label, buttons 1, 2 and 3 become negative, neutral and positive;
                // with only two, button 2 is positive. Labels numbered 4 and up are read but get
                // no button.
                if (buttonCount == 1) {
                    alert.setNegativeButton(label, bbListener);
                } else if (hasButton3) {
                    if (buttonCount == 2) {
                        alert.setNeutralButton(label, bbListener);
                    } else if (buttonCount == 3) {
                        alert.setPositiveButton(label, bbListener);
                    }
                } else {
                    alert.setPositiveButton(label, bbListener);
                }
            }
            alert.create().show();
        } catch (JSONException jEx) {
            // A malformed field is only printed, and no dialog is shown.
            jEx.printStackTrace();
        }
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the callback manager so the login callback registered in onCreate
        // receives the Facebook outcome.
        this.callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving while Facebook reports a login but the app does not ends the Facebook session,
        // so a login the server never completed is not kept.
        if (this.appHelper != null && AppSession.isFacebookLoggedIn(this.context) && !AppSession.isLoggedIn(this.context)) {
            LoginManager.getInstance().logOut();
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_login);
        // The SDK must be initialised before the callback manager, LoginManager and token tracker
        // below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        this.appHelper = AppSession.getInstance(this);
        this.context = this;
        this.callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookLoginCallback(this));
        this.tokenTracker = new AccessTokenSyncTracker(this);
        // Starts from the token of any Facebook session that already exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            this.accessToken = AccessToken.getCurrentAccessToken().getToken();
        }
        // An existing Facebook or app login closes the activity at once; otherwise the Facebook
        // login UI starts, and its result comes back through onActivityResult.
        if (AppSession.isFacebookLoggedIn(this.context) || AppSession.isLoggedIn(this.context)) {
            finish();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile, email"));
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Stops the tracker created in onCreate so token changes no longer reach this activity
        // after it is destroyed.
        this.tokenTracker.stopTracking();
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
    }

    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
