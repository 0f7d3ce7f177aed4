package ralvilin.popup.preparation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TextListAdapter;
import ralvilin.popup.function.TitleBarView;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    /**
     * Session helper whose bundleId and uuid fields go into every sign-up request; assigned in
     * onCreate.
     */
    AppSession utils;
    /**
     * Form fields sent to the server, filled from intent extras in onCreate with the names added
     * in saveProfile; the same instance is reused across submissions, so a later submit overwrites
     * the earlier names.
     */
    ContentValues formValues;
    /**
     * Current profile picture, or null when none has been picked; replaced and recycled in
     * onActivityResult and read by SignUpTask off the main thread.
     */
    private Bitmap photo;
    private Context context;
    Dialog photoDialog;
    private TextWatcher nameWatcher = new ProfileTextWatcher(this);
    /**
     * Written by updateSaveButton and read by saveProfile; it starts false, so saving before any
     * typing shows the fill-in prompt.
     */
    boolean hasName = false;
    /**
     * Request codes let onActivityResult tell a gallery result from a camera result; any other
     * code is passed to super.
     */
    private final int galleryRequestCode = 1887;
    private final int cameraRequestCode = 1888;
    /**
     * Most recent sign-up task; submitSignUp starts a new one only when this is null or finished,
     * and onDestroy cancels it if it is still running.
     */
    private SignUpTask signUpTask = null;

    // Scales the bitmap so that its longer side is 1280 pixels, keeping the aspect ratio.
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Example: 2560x1920 gives ratio 1.333, so maxHeight becomes 1280/1.333 = 960 and the
        // result is 1280x960; a 1000x2000 portrait gives ratio 0.5 and 640x1280. A square takes
        // the else branch and becomes 1280x1280. Smaller images are enlarged as well, since no
        // branch keeps the original size.
        float ratio = ((float) bw) / ((float) bh);
        int maxWidth = 1280;
        int maxHeight = 1280;
        if (ratio > 1.0f) {
            maxHeight = (int) (((float) 1280) / ratio);
        } else {
            maxWidth = (int) (((float) 1280) * ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
    }

    void submitSignUp(ContentValues params) {
        if (AppSession.isNetworkAvailable(this.context)) {
            // A running task blocks a second submission, so repeated taps while a request is in
            // flight are ignored.
            if (this.signUpTask == null || this.signUpTask.getStatus() == AsyncTask.Status.FINISHED) {
                AppSession.showLoading(this.context);
                this.signUpTask = new SignUpTask(params);
                // From Honeycomb on, execute() runs tasks one after another on a shared thread, so
                // executeOnExecutor with its own pool starts this task without waiting behind
                // others.
                if (AppSession.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                    this.signUpTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                } else {
                    this.signUpTask.execute(new Void[0]);
                }
            }
        } else {
            // Without a network nothing is sent; the dialog cannot be dismissed with back, and the
            // retry listener is built with the same params.
            AlertDialog.Builder alert = AppSession.createDialogBuilder(this.context);
            alert.setTitle("Alert");
            alert.setMessage("Network connection fail.");
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setCancelable(false);
            alert.setPositiveButton("retry", new ProfileConfirmListener(this, params));
            alert.setNegativeButton("close", new ProfileCancelListener(this));
            alert.show();
        }
    }

    // Shows the save button while at least one name field has text, hides it otherwise.
    void updateSaveButton() {
        // Lengths are checked untrimmed, so spaces alone count as a name here, while saveProfile
        // trims them and would send an empty string.
        boolean hasFirstName = ((EditText) findViewById(R.id.first_name_edit_text)).getText().toString().length() > 0;
        boolean hasLastName = ((EditText) findViewById(R.id.last_name_edit_text)).getText().toString().length() > 0;
        if (!hasFirstName && !hasLastName) {
            this.hasName = false;
            View rightButton = ((TitleBarView) findViewById(R.id.title_bar_view)).getRightButton();
            // The visibility check stops each keystroke from restarting the animation; visibility
            // is not changed here, and the fade-out's listener is given the button.
            if (rightButton != null && rightButton.getVisibility() != View.INVISIBLE) {
                Animation fadeOut = AppSession.fadeAnimation(1.0f, 0.0f);
                fadeOut.setAnimationListener(new ProfileHideAnimationListener(this, rightButton));
                rightButton.startAnimation(fadeOut);
            }
        } else {
            this.hasName = true;
            View rightButton = ((TitleBarView) findViewById(R.id.title_bar_view)).getRightButton();
            if (rightButton != null && rightButton.getVisibility() != View.VISIBLE) {
                Animation fadeIn = AppSession.fadeAnimation(0.0f, 1.0f);
                // The button is made visible before the fade-in starts, because an invisible view
                // would not show the animation.
                rightButton.setVisibility(View.VISIBLE);
                rightButton.startAnimation(fadeIn);
            }
        }
    }

    void saveProfile() {
        if (this.hasName) {
            String firstName = ((EditText) findViewById(R.id.first_name_edit_text)).getText().toString().trim();
            String lastName = ((EditText) findViewById(R.id.last_name_edit_text)).getText().toString().trim();
            // Both keys are always put, even when one name is empty, so the containsKey checks in
            // onPostExecute both pass for form submissions.
            this.formValues.put("firstName", firstName);
            this.formValues.put("lastName", lastName);
            submitSignUp(this.formValues);
        } else {
            AlertDialog.Builder alert = AppSession.createDialogBuilder(this);
            alert.setMessage(R.string.please_fill_in_first_name);
            alert.setPositiveButton(R.string.OK, null);
            alert.create().show();
        }
    }

    void showPhotoDialog() {
        // The dialog is built once and reused; later calls only show the cached dialog.
        if (this.photoDialog == null) {
            this.photoDialog = new Dialog(this);
            this.photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = View.inflate(this, R.layout.custom_alert_listview, null);
            // The dialog content is full width and fixed at 152dp tall.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppSession.dpToPixels(152, this));
            ListView listView = (ListView) view.findViewById(R.id.ListView1);
            // Item order sets the positions 0, 1 and 2 that the item click listener receives.
            ArrayList<String> items = new ArrayList<>();
            items.add(AppSession.getStringRes(this, R.string.take_photo));
            items.add(AppSession.getStringRes(this, R.string.choose_from_library));
            items.add(AppSession.getStringRes(this, R.string.cancel));
            listView.setAdapter(new TextListAdapter(this, items));
            this.photoDialog.setContentView(view, params);
            // A transparent window background lets the inflated layout's own background show
            // without the default dialog frame behind it.
            this.photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            listView.setOnItemClickListener(new ProfileItemClickListener(this));
        }
        this.photoDialog.show();
    }

    void takePhoto() {
        // No EXTRA_OUTPUT is given, so the camera result comes back inside the returned intent and
        // is handled by the cameraRequestCode branch of onActivityResult.
        startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), this.cameraRequestCode);
    }

    void choosePhoto() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        // Any app that answers GET_CONTENT for images can be picked through the chooser; its
        // content URI comes back under galleryRequestCode.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), this.galleryRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(this, R.layout.profile_page, null));
        this.utils = AppSession.getInstance(this);
        AppSession.applyLanguageSetting(this);
        Intent intent = getIntent();
        // The intent extra mobile is stored under the key phone, which is the name sent to the
        // server and read back in onPostExecute.
        this.formValues = new ContentValues();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.formValues.put("email", extras.getString("email"));
                this.formValues.put("phone", extras.getString("mobile"));
                this.formValues.put("password", extras.getString("password"));
            }
        }
        // context must be set before any listener can call submitSignUp or start the task, because
        // both use it.
        this.context = this;
        ((TitleBarView) findViewById(R.id.title_bar_view)).setRightButtonVisibility(View.INVISIBLE);
        ((TitleBarView) findViewById(R.id.title_bar_view)).setLeftButtonOnClickListener(new ProfileBackClickListener(this));
        ((TitleBarView) findViewById(R.id.title_bar_view)).setRightButtonOnClickListener(new ProfileSaveClickListener(this));
        ((EditText) findViewById(R.id.first_name_edit_text)).addTextChangedListener(this.nameWatcher);
        ((EditText) findViewById(R.id.last_name_edit_text)).addTextChangedListener(this.nameWatcher);
        findViewById(R.id.profileImage).setOnClickListener(new ProfileActionClickListener(this));
        ((EditText) findViewById(R.id.last_name_edit_text)).setOnEditorActionListener(new ProfileEditorActionListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no UI update runs on
        // this destroyed activity.
        if (this.signUpTask != null && this.signUpTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.signUpTask.cancel(true);
            this.signUpTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks and unknown request codes go to super unchanged.
        if (resultCode == RESULT_OK) {
            Uri imageUri = null;
            Bitmap thumbnail = null;
            if (requestCode == this.cameraRequestCode || requestCode == this.galleryRequestCode) {
                if (requestCode == this.cameraRequestCode) {
                    if (data != null) {
                        imageUri = data.getData();
                        // without EXTRA_OUTPUT a camera hands its picture over in the "data" extra
                        thumbnail = data.getParcelableExtra("data");
                    }
                } else if (requestCode == this.galleryRequestCode) {
                    imageUri = data.getData();
                }
                // A camera result may carry a URI, a thumbnail or both; when a URI is present its
                // stream is decoded in preference to the thumbnail.
                if (imageUri != null || thumbnail != null) {
                    try {
                        // The stream is opened before the old photo is recycled, so a missing file
                        // throws first and leaves the previous photo in place.
                        InputStream imageStream = imageUri == null ? null : getContentResolver().openInputStream(imageUri);
                        if (this.photo != null) {
                            // recycle frees the old bitmap's pixel memory at once instead of
                            // waiting for garbage collection.
                            this.photo.recycle();
                        }
                        this.photo = null;
                        // decodeStream returns null for data it cannot decode, which leaves photo
                        // null and the image view empty.
                        this.photo = imageStream == null ? thumbnail : BitmapFactory.decodeStream(imageStream);
                        ((ImageView) findViewById(R.id.profileImageView)).setImageBitmap(this.photo);
                        findViewById(R.id.profileImageView).setVisibility(View.VISIBLE);
                        // The placeholder background is hidden once a picture is shown.
                        findViewById(R.id.profileImageViewBg).setVisibility(View.GONE);
                        if (imageStream != null) {
                            imageStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Posts the sign-up form (with the optional photo) as multipart data and handles the JSON reply.
    private final class SignUpTask extends AsyncTask {
        /**
         * This is the same ContentValues object as formValues, not a copy; onPostExecute reads it
         * back to store the submitted details locally.
         */
        private ContentValues values;

        public SignUpTask(ContentValues values) {
            this.values = values;
        }

        private String sendRegistration() {
            String result = null;
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Only the connection timeout is set, taken from the apiTimeout preference with a
                // default of 30000 ms.
                HttpConnectionParams.setConnectionTimeout(httpParameters, AppSession.getIntPref(ProfileActivity.this.context, "apiTimeout", 30000));
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                // The endpoint base comes from the DYNAMIC_URL preference with a built-in default,
                // and the command is passed in the query string.
                HttpPost httpPost = new HttpPost(AppSession.getStringPref(ProfileActivity.this.context, "DYNAMIC_URL", "https://m.service.example") + "/api" + "?cmd=SignUp");
                MultipartEntity content = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                if (!(this.values == null || this.values.size() == 0)) {
                    // Each form value becomes a UTF-8 text part named by its key.
                    for (Map.Entry<String, Object> p : this.values.valueSet()) {
                        String key = p.getKey().toString();
                        String value = p.getValue() != null ? p.getValue().toString() : null;
                        content.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                    }
                }
                // Locale, bundle id and device UUID are added to every request after the form
                // fields.
                content.addPart("locale", new StringBody(AppSession.getLanguage2(ProfileActivity.this.context)));
                content.addPart("appBundleID", new StringBody(ProfileActivity.this.utils.bundleId));
                content.addPart("UUID", new StringBody(ProfileActivity.this.utils.uuid));
                if (ProfileActivity.this.photo != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The photo is resized by scaleBitmap and sent as a JPEG at quality 90, in a
                    // part named Photo with the file name photo.jpg.
                    ProfileActivity.scaleBitmap(ProfileActivity.this.photo).compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    content.addPart("Photo", new ByteArrayBody(stream.toByteArray(), "photo.jpg"));
                }
                httpPost.setEntity(content);
                // A null default charset leaves decoding to the charset that the response
                // declares.
                result = EntityUtils.toString(httpClient.execute(httpPost).getEntity(), (Charset) null);
            } catch (Exception e) {
                // Any exception, such as a timeout, leaves result null, and onPostExecute reports
                // that as a connection failure.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return sendRegistration();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object obj) {
            String result = (String) obj;
            // The loading overlay is hidden only for a task that was not cancelled.
            if (!isCancelled()) {
                AppSession.hideLoading(ProfileActivity.this.context);
                if (result != null) {
                    try {
                        // A reply that is not JSON is only logged; the overlay is already gone and
                        // no message is shown.
                        JSONObject json = new JSONObject(result);
                        if (json.has("result")) {
                            int success = json.getInt("result");
                            // handleServerAction sees every reply that carries result, before the
                            // success check; a reply without a result key skips all of this.
                            ProfileActivity.this.utils.handleServerAction(ProfileActivity.this.context, ProfileActivity.this.context, json);
                            // Only result 1 counts as success; any other value gets no handling
                            // here beyond handleServerAction.
                            if (success == 1) {
                                if (json.has("imageURL")) {
                                    AppSession.setUserProfileImage(ProfileActivity.this.context, json.getString("imageURL"));
                                }
                                // Example: firstName Ann and lastName Lee give Ann Lee; an empty
                                // firstName leaves userName empty, so no space is added and
                                // lastName Lee gives Lee.
                                if (this.values.containsKey("firstName") || this.values.containsKey("lastName")) {
                                    String userName = "";
                                    if (this.values.containsKey("firstName")) {
                                        userName = new StringBuilder(String.valueOf("")).append(this.values.getAsString("firstName")).toString();
                                        AppSession.setUserFirstName(ProfileActivity.this.context, this.values.getAsString("firstName"));
                                    }
                                    if (this.values.containsKey("lastName")) {
                                        if (userName.length() > 0) {
                                            userName = new StringBuilder(String.valueOf(userName)).append(" ").toString();
                                        }
                                        userName = new StringBuilder(String.valueOf(userName)).append(this.values.getAsString("lastName")).toString();
                                        AppSession.setUserLastName(ProfileActivity.this.context, this.values.getAsString("lastName"));
                                    }
                                    AppSession.setUserName(ProfileActivity.this.context, userName);
                                }
                                // The login flag and the server's userid are stored before device
                                // info is sent and the home screen is opened.
                                AppSession.setBoolPref(ProfileActivity.this.context, "LogedIn", true);
                                if (json.has("userid")) {
                                    AppSession.setStringPref(ProfileActivity.this.context, "userid", json.getString("userid"));
                                }
                                if (this.values.containsKey("email")) {
                                    AppSession.setUserEmail(ProfileActivity.this.context, this.values.getAsString("email"));
                                }
                                if (this.values.containsKey("phone")) {
                                    AppSession.setUserPhone(ProfileActivity.this.context, this.values.getAsString("phone"));
                                }
                                if (this.values.containsKey("age")) {
                                    AppSession.setUserAge(ProfileActivity.this.context, this.values.getAsString("age"));
                                }
                                ProfileActivity.this.utils.sendDeviceInfo(ProfileActivity.this.context, false);
                                AppSession.setBoolPref(ProfileActivity.this.context, "howItWorksHasShow", false);
                                AppSession.openUrl("popup://home", ProfileActivity.this.context, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null result means sendRegistration failed, so a generic connection alert
                    // is shown.
                    AppSession.createAlertDialog(ProfileActivity.this.context, "Alert", "Network connection fail.").show();
                }
            }
        }
    }
}
