/*
 * Keeps one app-wide session: a lazily created singleton that owns the device UUID, location
 * tracking, device registration and push registration. Around it sit many static helpers for
 * preferences, screen metrics, dialogs, overlays, locale and deep-link navigation. Nearly every
 * helper reads or writes the private preference file PREF_DEMO, so keys such as UUID, regid,
 * userid, apiTimeout and DYNAMIC_URL are state shared by the constructor, the helpers and the
 * nested background tasks. The chat tasks post form data to the server and parse the JSON reply.
 * They write users, groups, chats and message records through ChatDatabase, then broadcast an
 * intent limited to this package so open screens can refresh. Outgoing messages go one at a time:
 * syncPendingMessages sends the oldest pending record, and fetchMessengerUpdates polls only when
 * nothing is pending.
 */
package ralvilin.popup.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.account.FacebookLogin;
import ralvilin.popup.account.ProfileEditActivity;
import ralvilin.popup.account.ProfileEditFormActivity;
import ralvilin.popup.account.SettingsActivity;
import ralvilin.popup.account.StoreActivity;
import ralvilin.popup.main.AddPopActivity;
import ralvilin.popup.main.MainActivity;
import ralvilin.popup.main.MyPopsActivity;
import ralvilin.popup.main.MyPopsReview;
import ralvilin.popup.main.PopLocationActivity;
import ralvilin.popup.main.PopsRequestsActivity;
import ralvilin.popup.preparation.HowItWorksActivity;
import ralvilin.popup.preparation.ProfileActivity;
import ralvilin.popup.preparation.RegisterActivity;
import ralvilin.popup.preparation.SignInActivity;
import ralvilin.popup.push.ChatList;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor, so the only instance comes from getInstance; most members are
 * static and work without it. The nested tasks that are not static read uuid, bundleId and
 * gcmRegId from this instance: device registration, profile loading, invitations and token
 * registration.
 */
public final class AppSession {
    /**
     * Every ChatDatabase in this class is opened with this file name, so changing it moves all
     * chat reads and writes to another database at once.
     */
    public static String databaseName = "GeneralList.db";
    private static boolean sessionInitialized = false;
    /**
     * Loaded or created in the constructor and kept in PREF_DEMO under UUID; the static chat tasks
     * read it back from the preference rather than from this field.
     */
    public String uuid;
    public String bundleId;
    public LocationHelper locationHelper;
    public LocationHelper.LocationCallback locationSaver;
    public static boolean enabled = true;
    /**
     * Created on the first getInstance call and never replaced afterwards. ActivateChatTask checks
     * it for null before forwarding server actions, so those actions are dropped until some caller
     * has created the session.
     */
    private static AppSession instance = null;
    GoogleCloudMessaging gcm;
    /**
     * Holds the stored registration id when it was saved for the current version code, otherwise
     * an empty string; RegisterTokenTask sends whatever value it has at that moment.
     */
    String gcmRegId;
    /**
     * One slot per chat task kind. activateChat, syncPendingMessages and fetchMessengerUpdates
     * start a new task only when the slot is empty or its task has FINISHED, so overlapping calls
     * are dropped rather than queued.
     */
    private static ActivateChatTask activateTask = null;
    private static SendMessageTask sendMessageTask = null;
    private static MessengerUpdatesTask updatesTask = null;
    public WeakReference<View> listenerRef;
    /**
     * Last known coordinates as strings, loaded from GPS_Latitude and GPS_Longitude when the
     * session is built. The value "0" stands for unknown, and DeviceRegisterTask sends lat and lng
     * only when neither string equals "0".
     */
    public static String latitude = "0";
    public static String longitude = "0";
    private DeviceRegisterTask registerDeviceTask;
    /**
     * Auto-hide task of the earn-points banner. showEarnPoints replaces it on every call, and
     * hideEarnPointsBanner removes the current one before animating the banner out.
     */
    Runnable hideRunnable;
    /**
     * Counts delayed device-info retries. scheduleRetry is the only place that changes it and only
     * ever increments it, so at most three retries are scheduled over the life of this instance.
     */
    private int retryCount = 0;
    /**
     * Bound to the looper of the thread that runs the constructor, so the first getInstance call
     * must come from a thread with a looper, normally the main thread; the delayed retries run on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Lets loadUserProfile keep a single profile request running at a time; a new task is created
     * only when this one is null or FINISHED.
     */
    private UserProfileTask profileTask = null;
    private ActionCallback callback = null;
    public static float defaultAlpha = 0.35F;
    public static String lockedChatSenderId = null;

    public static String getUserPhone(Context context) {
        return getStringPref(context, "userPhone", "");
    }

    /**
     * Runs once, from getInstance. The order matters: saved coordinates and the UUID are loaded or
     * created before sendDeviceInfo, because DeviceRegisterTask reads the static latitude and
     * longitude and this uuid. The Play services check and GCM setup come last.
     */
    private AppSession(Context context) {
        latitude = getStringPref(context, "GPS_Latitude", "0");
        longitude = getStringPref(context, "GPS_Longitude", "0");
        // The Facebook SDK is initialized with the application context here, so later token
        // lookups through AccessToken do not depend on the calling screen staying alive.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        SharedPreferences preferences = context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE);
        this.uuid = preferences.getString("UUID", "");
        // UUID_UPDATED is false on a first run, or after the preferences are cleared. That forces
        // a fresh random UUID even when an older value is stored and then sets the flag. Later
        // runs reuse the stored UUID.
        boolean uuidUpdated = preferences.getBoolean("UUID_UPDATED", false);
        if (!uuidUpdated || this.uuid == "") {
            if (!uuidUpdated) {
                preferences.edit().putBoolean("UUID_UPDATED", true).commit();
            }

            this.uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("UUID", this.uuid);
            editor.commit();
        }

        this.bundleId = context.getResources().getString(R.string.app_bundle_id);
        this.locationSaver = new LocationSaver(this, context);
        this.locationHelper = new LocationHelper();
        // Location fixes are delivered to locationSaver; tracking starts before the first
        // registration request is sent.
        this.locationHelper.startLocating(context, this.locationSaver);
        // First registration attempt, with firstLaunch set. Without a network it does not fail;
        // sendDeviceInfo turns it into a delayed retry.
        this.sendDeviceInfo(context, true);
        // When Play services are missing or unusable, the result code is saved under gcmErrorLog
        // so that the next DeviceRegisterTask reports it once. A recoverable error also shows the
        // system dialog, which casts the context to Activity. The first getInstance call must
        // therefore pass an Activity whenever such an error can occur.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean playServicesAvailable;
        if (resultCode != ConnectionResult.SUCCESS) {
            setStringPref(context, "gcmErrorLog", "GooglePlayServicesUtil.isGooglePlayServicesAvailable resultCode: " + resultCode);
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 9000).show();
            }

            playServicesAvailable = false;
        } else {
            playServicesAvailable = true;
        }

        if (playServicesAvailable) {
            this.gcm = GoogleCloudMessaging.getInstance(context);
            // A stored registration id is kept only if it was saved for the current version code;
            // storeRegistrationId writes both values together. Example: an id stored at version 12
            // while the app now reports 13 is cleared, which starts a new registration below.
            String regId = getStringPref(context, "regid", "");
            if (regId.length() == 0) {
                regId = "";
            } else if (getIntPref(context, "appVersion", Integer.MIN_VALUE) != getVersionCode(context)) {
                // the stored registration id belongs to another app version
                regId = "";
            }
            this.gcmRegId = regId;

            // An empty id starts GcmRegisterTask in the background. A valid id is written back to
            // the regid preference unchanged.
            if (this.gcmRegId.length() == 0) {
                (new GcmRegisterTask(this, context)).execute(new Void[]{null, null, null});
            } else {
                setStringPref(context, "regid", this.gcmRegId);
            }
        } else {
            // Second registration call, this time without firstLaunch. If the first
            // DeviceRegisterTask is still running, sendDeviceInfo skips this call, because its
            // guard starts a task only once the previous one has FINISHED.
            this.sendDeviceInfo(context, false);
        }

    }

    /**
     * Returns true whenever at least one record is pending, even when no new send starts because a
     * SendMessageTask is still running. Only the first pending record is sent per call. After a
     * successful reply, SendMessageTask posts SendNextPendingRunnable to move on.
     */
    public static boolean syncPendingMessages(Context context) {
        boolean hasPending = true;
        ChatDatabase database = new ChatDatabase(context, databaseName);
        ContentValues pending = ChatDatabase.getFirstPendingRecord(database.getReadableDatabase());
        if (pending != null) {
            if (sendMessageTask == null || sendMessageTask.getStatus() == AsyncTask.Status.FINISHED) {
                sendMessageTask = new SendMessageTask(context);
                // From Honeycomb on, each task gets its own cached thread pool and runs in
                // parallel, instead of waiting behind other AsyncTasks on the default serial
                // executor; older releases use plain execute. The other task launches in this
                // class follow the same pattern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    sendMessageTask.executeOnExecutor(Executors.newCachedThreadPool(), new ContentValues[]{pending});
                } else {
                    sendMessageTask.execute(new ContentValues[]{pending});
                }
            }
        } else {
            hasPending = false;
        }

        return hasPending;
    }

    /**
     * The highest stored server message id is passed to the task, which sends it as lastMessageID.
     * When that id is 0, MessengerUpdatesTask leaves the parameter out. A poll still running
     * blocks a new one.
     */
    public static void fetchMessengerUpdates(Context context) {
        // updates are fetched only when no outgoing message is waiting to be sent
        if (!syncPendingMessages(context) && (updatesTask == null || updatesTask.getStatus() == AsyncTask.Status.FINISHED)) {
            updatesTask = new MessengerUpdatesTask(context);
            ChatDatabase database = new ChatDatabase(context, databaseName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                updatesTask.executeOnExecutor(Executors.newCachedThreadPool(),
                        new Integer[]{ChatDatabase.getLastServerMessageId(database.getReadableDatabase())});
            } else {
                updatesTask.execute(new Integer[]{Integer.valueOf(ChatDatabase.getLastServerMessageId(database.getReadableDatabase()))});
            }
        }

    }

    /**
     * Asks the server for the names and images of users that ChatDatabase reports as incomplete. A
     * null id list means nothing is missing and no request starts. Unlike the other chat tasks, no
     * slot prevents several of these from running at once.
     */
    public static void fetchUserProfileImages(Context context) {
        ChatDatabase database = new ChatDatabase(context, databaseName);
        String userIds = ChatDatabase.getIncompleteUserIds(database.getReadableDatabase());
        if (userIds != null) {
            UserImageTask task = new UserImageTask(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{userIds});
            } else {
                task.execute(new String[]{userIds});
            }
        }

    }

    /**
     * Version code of the installed package, compared against the appVersion preference to expire
     * a stored registration id. The lookup is for this app's own package name, so the
     * NameNotFoundException branch only wraps the checked exception.
     */
    static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Converts dp to pixels as densityDpi over the 160 dpi baseline, without rounding. At 480 dpi,
     * 480 / 160 = 3.0, so 10 dp gives 30.0 pixels.
     */
    public static float scaleDp(float value, Context context) {
        return context.getResources().getDisplayMetrics().densityDpi / 160.0F * value;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Same conversion done through TypedValue, truncated toward zero by the cast. Example: 10 dp
     * at a density factor of 2.625 gives 26.25, returned as 26.
     */
    public static int dpToPixels(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Accepts colours with or without a leading hash, so "FF0000" is parsed as "#FF0000".
     * Color.parseColor throws IllegalArgumentException for text it cannot read, and the exception
     * is not caught here.
     */
    public static int parseColor(String color) {
        return color.startsWith("#") ? Color.parseColor(color) : Color.parseColor("#" + color);
    }

    public static int getIntPrefOrZero(String key, Context context) {
        return context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getInt(key, 0);
    }

    /**
     * Flattens only the top level of a JSON object into string ContentValues. Nested objects or
     * arrays become their JSON text through String.valueOf. handleServerAction uses it to hand
     * server alert fields to AlertDialogLayout.
     */
    private static ContentValues jsonToContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                values.put(key, String.valueOf(json.get(key)));
            } catch (JSONException ignored) {
            }
        }

        return values;
    }

    /**
     * Scales to the requested size with separate x and y factors, so the aspect ratio is not kept;
     * note that height comes before width in the parameters. Example: a 200x100 source scaled to
     * width 50 and height 50 uses factors 0.25 and 0.5. Returns null for a null source or when
     * createBitmap throws.
     */
    public static Bitmap scaleBitmap(Bitmap source, int height, int width) {
        Bitmap scaled = null;
        if (source != null) {
            try {
                int sourceWidth = source.getWidth();
                int sourceHeight = source.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale((float) width / sourceWidth, (float) height / sourceHeight);
                scaled = Bitmap.createBitmap(source, 0, 0, sourceWidth, sourceHeight, matrix, true);
            } catch (Exception ignored) {
            }
        }

        return scaled;
    }

    /**
     * Moves a view horizontally from fromX pixels back to its laid-out position over 300 ms, with
     * no vertical movement.
     */
    public static Animation slideInAnimation(float fromX) {
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
        animation.setDuration(300L);
        animation.setFillAfter(false);
        return animation;
    }

    /**
     * Alpha animation over 500 ms with fill-after off. The view returns to its own alpha when the
     * animation ends, so a caller that needs the final alpha to persist must set it on the view
     * itself.
     */
    public static Animation fadeAnimation(float fromAlpha, float toAlpha) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(500L);
        animation.setStartOffset(0L);
        animation.setFillAfter(false);
        return animation;
    }

    /**
     * Lazy singleton without synchronization, so the first call must not race with another thread.
     * The context of the first call is the one used for location tracking, registration and the
     * Play services dialog; later contexts are ignored.
     */
    public static AppSession getInstance(Context context) {
        if (instance == null) {
            instance = new AppSession(context);
        }

        return instance;
    }

    /**
     * Converts a GPS position into the map SDK's coordinate system through its
     * CoordinateConverter, set to the GPS source type.
     */
    public static LatLng convertToBaidu(double lat, double lng) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new LatLng(lat, lng));
        return converter.convert();
    }

    public static String getStringRes(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * Resolves a content Uri to a file path through the _data column and returns null when the
     * query yields no row. The cursor is closed in the finally block even when the column lookup
     * throws.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        String path = null;
        String[] projection = new String[]{"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return path;
    }

    /**
     * Acts only when both source and a non-empty finishPage are given. A Fragment source is
     * removed through the support fragment manager, which requires context to be a
     * FragmentActivity. An Activity source is finished. Any other source type is left open, but
     * the navigation still happens.
     */
    public static void closeAndNavigate(Context context, Object source, String finishPage) {
        if (source != null && finishPage != null && !finishPage.equals("")) {
            if (source instanceof Fragment) {
                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction().remove((Fragment) source).commit();
            } else if (source instanceof Activity) {
                ((Activity) source).finish();
            }
            openUrl(finishPage, context, null);
        }

    }

    /**
     * Changes the process-wide default locale and the resource configuration of this context. Only
     * resources loaded after the call pick up the new language.
     */
    public static void setLocale(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static void setIntPref(String key, int value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void openUrl(String url, Context context, ContentValues extras) {
        if (url != null) {
            if (!url.equals("")) {
                Intent intent = null;
                Uri uri = Uri.parse(url);
                List<String> pathSegments = uri.getPathSegments();
                if (url.startsWith("https://") || url.startsWith("http://") || url.startsWith("popup://")) {
                    if (uri.getScheme().equals("popup")) {
                        if (uri.getHost().equals("register")) {
                            intent = new Intent(context, RegisterActivity.class);
                        } else if (uri.getHost().equals("signin")) {
                            intent = new Intent(context, SignInActivity.class);
                        } else if (uri.getHost().equals("profile")) {
                            intent = new Intent(context, ProfileActivity.class);
                        } else if (uri.getHost().equals("home")) {
                            // home opens MainActivity only once howItWorksHasShow has been
                            // recorded as true; until then the walkthrough screen opens in its
                            // place.
                            if (getBoolPref(context, "howItWorksHasShow")) {
                                intent = new Intent(context, MainActivity.class);
                            } else {
                                intent = new Intent(context, HowItWorksActivity.class);
                            }

                            // NEW_TASK together with CLEAR_TASK removes every screen below the new
                            // one, so back cannot return to the flow that navigated here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else if (uri.getHost().equals("main")) {
                            intent = new Intent(context, ralvilin.popup.preparation.MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else if (uri.getHost().equals("settings")) {
                            intent = new Intent(context, SettingsActivity.class);
                        } else if (uri.getHost().equals("facebookLogin")) {
                            intent = new Intent(context, FacebookLogin.class);
                        } else if (uri.getHost().equals("howitworks")) {
                            intent = new Intent(context, HowItWorksActivity.class);
                        } else if (uri.getHost().equals("profileEdit")) {
                            intent = new Intent(context, ProfileEditActivity.class);
                        } else if (uri.getHost().equals("profileEditForm")) {
                            intent = new Intent(context, ProfileEditFormActivity.class);
                        } else if (uri.getHost().equals("invitations")) {
                            intent = new Intent(context, PopsRequestsActivity.class);
                        } else if (uri.getHost().equals("review")) {
                            intent = new Intent(context, PopsRequestsActivity.class);
                            intent.putExtra("reviewID", pathSegments.get(0));
                        } else if (uri.getHost().equals("mypops")) {
                            intent = new Intent(context, MyPopsActivity.class);
                        } else if (uri.getHost().equals("addpop")) {
                            intent = new Intent(context, AddPopActivity.class);
                        } else if (uri.getHost().equals("poplocation")) {
                            intent = new Intent(context, PopLocationActivity.class);
                        } else if (uri.getHost().equals("mypopsreview")) {
                            intent = new Intent(context, MyPopsReview.class);
                        } else if (uri.getHost().equals("store")) {
                            intent = new Intent(context, StoreActivity.class);
                        } else if (uri.getHost().equals("messages")) {
                            intent = new Intent(context, ChatList.class);
                        }

                        // The nextPageURL query parameter is passed on unchanged as an extra of
                        // the same name.
                        if (uri.getQueryParameter("nextPageURL") != null) {
                            intent.putExtra("nextPageURL", uri.getQueryParameter("nextPageURL"));
                        }
                    }
                }

                if (intent != null) {
                    if (extras != null && extras.size() != 0) {
                        // Every extras entry is added with toString, so numbers arrive in the
                        // opened screen as strings. A null value in extras would throw here.
                        for (Map.Entry<String, Object> entry : extras.valueSet()) {
                            intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
                        }
                    }

                    // addpop and poplocation are started for a result with request code 1, which
                    // requires context to be an Activity. Every other screen is started normally.
                    if (!uri.getHost().equals("addpop") && !uri.getHost().equals("poplocation")) {
                        context.startActivity(intent);
                    } else {
                        ((Activity) context).startActivityForResult(intent, 1);
                    }
                }
            }
        }

    }

    public static boolean getBoolPref(Context context, String key) {
        return context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Scales a size designed for a 320-pixel-wide reference screen to the device's shorter side,
     * then rounds. Example: on a 1080x1920 screen, 30 becomes 1080 / 320 * 30 = 101.25, returned
     * as 101. Zero returns 0 without reading the screen.
     */
    public static int percentOfScreen(int per, Context context) {
        if (per == 0) {
            return 0;
        }
        // scales relative to a 320px wide reference screen, using the shorter side
        int shorterSide = getScreenHeight(context) > getScreenWidth(context) ? getScreenWidth(context) : getScreenHeight(context);
        // Math.round rounds halves up, so 20 on that same screen gives 67.5 and becomes 68.
        return Math.round(shorterSide / 320.0F * per);
    }

    /**
     * Builder with the light dialog theme suited to the running release. It is not cancelable and
     * has no button, so the caller must add one or the user cannot dismiss the dialog.
     */
    public static AlertDialog.Builder createMessageDialog(Context context, String message) {
        ContextThemeWrapper wrapper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)
                : new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setMessage(message);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Applies the converter's offset in the opposite direction: if converting moves a point by
     * +0.006 in latitude, the result is the input latitude minus 0.006. Longitude is handled the
     * same way. The offset is measured at the input point.
     */
    public static LatLng mirrorCoordinates(double lat, double lng) {
        LatLng converted = convertToBaidu(lat, lng);
        double convertedLat = converted.latitude;
        double convertedLng = converted.longitude;
        return new LatLng(2.0d * lat - convertedLat, 2.0d * lng - convertedLng);
    }

    /**
     * The Calendar is built in GMT, but SimpleDateFormat formats with the device's default time
     * zone. The Z pattern therefore yields the local offset, such as "+0530".
     */
    public static String getTimezoneOffset() {
        Date now = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
        String offset = new SimpleDateFormat("Z").format(now);
        // Z output is a sign followed by four digits, so fixed substrings give hours and minutes.
        // Example: "-0330" gives sign "-" and 3 * 60 + 30 = 210 minutes.
        String sign = offset.substring(0, 1);
        int hourMinutes = Integer.valueOf(offset.substring(1, 3)).intValue() * 60;
        int totalMinutes = Integer.valueOf(offset.substring(3, 5)).intValue() + hourMinutes;
        // Dividing by 60.0F keeps half hours: 210 / 60 = 3.5, so the result is "-3.5".
        String result = sign + (totalMinutes / 60.0F);
        // Whole hours print with a trailing .0, which is removed: "+0800" becomes "+8.0" and then
        // "+8", and an offset of zero gives "+0".
        return result.endsWith(".0") ? result.replace(".0", "") : result;
    }

    public static String getStringPref(Context context, String key, String defaultValue) {
        String value = context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getString(key, defaultValue);
        if (key.equals("DYNAMIC_URL") && value != null && !value.startsWith("http://") && !value.startsWith("https://")) {
            value = "http://" + value;
        }

        return value;
    }

    /**
     * Uses English month and day names whatever the device locale, so the server always receives
     * the same format. DeviceRegisterTask sends it as device_time.
     */
    public static String formatCurrentDate(String pattern) {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(calendar.getTime());
    }

    /**
     * Applies the saved language choice, or the device language when none is saved. zh_TW and
     * zh_HK both switch to zh-TW. Every other value, including en and zh_CN, ends in en-US.
     */
    public static void applyLanguageSetting(Context context) {
        String locale = getStringPref(context, "languageSettings", null);
        if (locale == null) {
            locale = Locale.getDefault().getLanguage();
            // zh alone does not tell Traditional from Simplified, so the full locale string, such
            // as zh_TW or zh_HK, is used for the comparison below.
            if (locale.equals("zh")) {
                locale = Locale.getDefault().toString();
            }
        }

        if (!locale.equals("en")) {
            if (locale.equals("zh_TW")) {
                setLocale(context, "zh", "TW");
                return;
            }

            if (locale.equals("zh_HK")) {
                setLocale(context, "zh", "TW");
                return;
            }
        }

        setLocale(context, "en", "US");
    }

    public static void saveIntPref(Context context, String key, int value) {
        context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /**
     * Re-sends device info 30 seconds later through DeviceInfoRetryRunnable and carries the same
     * firstLaunch flag into the retry. Once retryCount reaches three, later calls do nothing.
     */
    private void scheduleRetry(Context context, boolean firstLaunch) {
        if (this.retryCount < 3) {
            ++this.retryCount;
            this.handler.postDelayed(new DeviceInfoRetryRunnable(this, context, firstLaunch), 30000L);
        }

    }

    /**
     * Maps group action codes to the verb shown in chat; unknown codes give an empty string. The
     * rename text ends with an opening quotation mark that this method does not close.
     */
    public static String getMessengerActionText(String action) {
        return action.equals("MESSENGER_JOIN_GROUP") ? "joined" : (action.equals("MESSENGER_LEAVE_GROUP") ? "left" : (action.equals("MESSENGER_CHANGE_GROUP_NAME") ? "change the subject to \"" : ""));
    }

    public static void setUserProfileImage(Context context, String url) {
        setStringPref(context, "userProfileImageURL", url);
    }

    /**
     * commit writes synchronously and returns only once the file is written, so every setter here
     * costs a disk write on the calling thread.
     */
    public static void setStringPref(Context context, String key, String value) {
        context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static boolean isInitialized() {
        return sessionInitialized;
    }

    /**
     * Complete means at least one of first or last name, plus a non-empty email, phone, gender and
     * age. All are read from PREF_DEMO, where missing keys count as empty.
     */
    public static boolean isProfileComplete(Context context) {
        return (!TextUtils.isEmpty(getUserFirstName(context)) || !TextUtils.isEmpty(getUserLastName(context))) && !TextUtils.isEmpty(getUserEmail(context)) && !TextUtils.isEmpty(getUserPhone(context)) && !TextUtils.isEmpty(getUserGender(context)) && !TextUtils.isEmpty(getUserAge(context));
    }

    /**
     * Reports the current display height in pixels, which swaps with the width on rotation; this
     * is why percentOfScreen takes the shorter of the two.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Ready-made alert that is not cancelable and has a single OK button using NoOpDialogListener.
     * A null title leaves the title out. The OK label is resolved through the themed wrapper,
     * which reads the same string resources as the context.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        ContextThemeWrapper wrapper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getStringRes(wrapper, R.string.OK), new NoOpDialogListener());
        return builder.create();
    }

    /**
     * Readable device name. When the model already starts with the manufacturer, the model alone
     * is used; otherwise both are joined with a space. Example: manufacturer acme with model X1
     * gives "Acme X1", and a model of "acme X1" also gives "Acme X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is. Null or empty input yields
     * an empty string, never null.
     */
    private static String capitalize(String str) {
        if (str != null && str.length() != 0) {
            char first = str.charAt(0);
            if (!Character.isUpperCase(first)) {
                str = Character.toUpperCase(first) + str.substring(1);
            }
        } else {
            str = "";
        }

        return str;
    }

    public static void setUserName(Context context, String name) {
        setStringPref(context, "userName", name);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Same setup as createAlertDialog but returns the builder, so callers such as
     * showAlertFromJson add their own buttons before showing it.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context, String title, String message) {
        ContextThemeWrapper wrapper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog)
                : new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setCancelable(false);
        return builder;
    }

    public static void setUserFirstName(Context context, String firstName) {
        setStringPref(context, "userFirstName", firstName);
    }

    public static void setUserLastName(Context context, String lastName) {
        setStringPref(context, "userLastName", lastName);
    }

    /**
     * True only when an active network exists and reports itself both available and connected. The
     * network info is fetched again for each of the three checks.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable() && manager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Locale code sent to the server as locale: the saved languageSettings value, or else the
     * device language. For Chinese it is widened to the full locale string, so zh on a Taiwan
     * device becomes zh_TW.
     */
    public static String getLanguage2(Context context) {
        String language = getStringPref(context, "languageSettings", null);
        if (language == null) {
            language = Locale.getDefault().getLanguage();
            if (language.equals("zh")) {
                language = Locale.getDefault().toString();
            }
        }

        return language;
    }

    public static void setUserEmail(Context context, String email) {
        setStringPref(context, "userEmail", email);
    }

    /**
     * versionName is what DeviceRegisterTask sends as appVersion; the version code, not this name,
     * is what expires a stored GCM id.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void setUserPhone(Context context, String phone) {
        setStringPref(context, "userPhone", phone);
    }

    public static void clearSharePending(Context context) {
        context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).edit().putBoolean("sharePending", false).commit();
    }

    public static void setUserGender(Context context, String gender) {
        setStringPref(context, "userGender", gender);
    }

    public static void setUserAge(Context context, String age) {
        setStringPref(context, "userAge", age);
    }

    public static boolean isSharePending(Context context) {
        return context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getBoolean("sharePending", false);
    }

    /**
     * Inflates the success overlay and adds it to the activity only the first time; later calls
     * find it by id and reuse it. A null msg keeps the previous text. context must be the Activity
     * that holds the overlay.
     */
    public static View showSuccessBanner(Context context, String msg) {
        View banner;
        if (((Activity) context).findViewById(R.id.succeed_block) == null) {
            banner = View.inflate(context, R.layout.sucess, null);
            banner.setVisibility(View.VISIBLE);
            ((Activity) context).addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            banner = ((Activity) context).findViewById(R.id.succeed_block);
        }
        if (msg != null) {
            ((TextView) banner.findViewById(R.id.succeed_text)).setText(msg);
        }
        banner.bringToFront();
        banner.setVisibility(View.VISIBLE);

        return banner;
    }

    public static void clearSharePermissionPending(Context context) {
        context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).edit().putBoolean("sharePermissionPending", false).commit();
    }

    public static boolean isSharePermissionPending(Context context) {
        return context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getBoolean("sharePermissionPending", false);
    }

    /**
     * Asks the server to unlock the one-to-one chat with senderId. A call made while an earlier
     * activation is still running is ignored rather than queued.
     */
    public static void activateChat(Context context, String senderId) {
        if (activateTask == null || activateTask.getStatus() == AsyncTask.Status.FINISHED) {
            activateTask = new ActivateChatTask(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                activateTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{senderId});
            } else {
                activateTask.execute(new String[]{senderId});
            }
        }

    }

    public static boolean isLoggedIn(Context context) {
        return context.getSharedPreferences("PREF_DEMO", Context.MODE_PRIVATE).getBoolean("LogedIn", false);
    }

    /**
     * Saves the registration id together with the current version code. The constructor discards
     * the id once the stored code no longer matches the installed one.
     */
    static void storeRegistrationId(Context context, String regId) {
        int versionCode = getVersionCode(context);
        setStringPref(context, "regid", regId);
        saveIntPref(context, "appVersion", versionCode);
    }

    /**
     * Runs on the default AsyncTask executor and sends gcmRegId and uuid as they are at that
     * moment; the reply is ignored.
     */
    void registerToken(Context context) {
        new RegisterTokenTask(context).execute(new String[0]);
    }

    /**
     * Initializes the Facebook SDK on demand, so this works even before a session exists. Logged
     * in means any current access token exists; expiry is not checked here.
     */
    public static boolean isFacebookLoggedIn(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }

        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Bare themed builder. Callers set the title, message and buttons themselves, as
     * loadUserProfile and inviteFriends do for their offline dialogs.
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {
        ContextThemeWrapper wrapper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            wrapper = new ContextThemeWrapper(context, android.R.style.Theme_Light_NoTitleBar);
        }

        return new AlertDialog.Builder(wrapper);
    }

    /**
     * Full-screen loading overlay, inflated and added once per activity and then found again by
     * id. bringToFront keeps it above views added after it.
     */
    public static void showLoading(Context context) {
        View loading;
        if (((Activity) context).findViewById(R.id.loading_layout) == null) {
            loading = View.inflate(context, R.layout.loading, null);
            loading.setVisibility(View.VISIBLE);
            ((Activity) context).addContentView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            loading = ((Activity) context).findViewById(R.id.loading_layout);
        }

        loading.bringToFront();
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay only if this activity already has one, so calling it without an earlier
     * showLoading does nothing.
     */
    public static void hideLoading(Context context) {
        if (((Activity) context).findViewById(R.id.loading_layout) != null) {
            ((Activity) context).findViewById(R.id.loading_layout).setVisibility(View.GONE);
            ((Activity) context).findViewById(R.id.loading_layout).setBackgroundColor(Color.parseColor("#50000000"));
        }

    }

    public static String getUserProfileImageUrl(Context context) {
        return getStringPref(context, "userProfileImageURL", "");
    }

    public static String getUserName(Context context) {
        return getStringPref(context, "userName", "");
    }

    public static String getUserFirstName(Context context) {
        return getStringPref(context, "userFirstName", "");
    }

    public static String getUserLastName(Context context) {
        return getStringPref(context, "userLastName", "");
    }

    public static String getUserEmail(Context context) {
        return getStringPref(context, "userEmail", "");
    }

    public static String getUserGender(Context context) {
        return getStringPref(context, "userGender", "");
    }

    public static String getUserAge(Context context) {
        return getStringPref(context, "userAge", "");
    }

    /**
     * Needs showSuccessBanner to have run on this activity first, because the view is used without
     * a null check.
     */
    public static void hideSuccessBanner(Context context) {
        ((Activity) context).findViewById(R.id.succeed_block).setVisibility(View.GONE);
        ((Activity) context).findViewById(R.id.succeed_block).setBackgroundColor(Color.parseColor("#50000000"));
    }

    /**
     * Cancels the pending ten-second auto-hide, then slides the banner up by its own height over
     * 500 ms with an accelerating curve. HideAnimationListener receives the banner so it can act
     * when the animation ends. The banner must be on screen, since the lookup result is used
     * without a null check.
     */
    public final void hideEarnPointsBanner(Context context) {
        View banner = ((Activity) context).findViewById(R.id.earn_points_root_layout);
        ((View) banner.getParent().getParent()).removeCallbacks(this.hideRunnable);
        Animation slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
        slideOut.setInterpolator(new AccelerateInterpolator());
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setAnimationListener(new HideAnimationListener(this, banner));
        animationSet.setFillEnabled(false);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(slideOut);
        animationSet.setDuration(500L);
        banner.startAnimation(animationSet);
    }

    /**
     * Loads the profile only when online and only when no earlier request is still running. The
     * loading overlay shown here is hidden again by UserProfileTask when it finishes. Offline, a
     * dialog offers retry through DialogButtonListener with the same callback, or close.
     */
    public final void loadUserProfile(Context context, ProfileCallback callback) {
        if (isNetworkAvailable(context)) {
            if (this.profileTask == null || this.profileTask.getStatus() == AsyncTask.Status.FINISHED) {
                showLoading(context);
                this.profileTask = new UserProfileTask(context, callback);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.profileTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                } else {
                    this.profileTask.execute(new Void[0]);
                }
            }
        } else {
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle("Alert");
            builder.setMessage("Network connection fail.");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton("retry", new DialogButtonListener(this, context, callback));
            builder.setNegativeButton("close", new DismissDialogListener(this));
            builder.show();
        }

    }

    /**
     * Applies a server reply in a fixed order: jumpToPageURL first closes source and navigates,
     * then an alert is shown if a title or message is present. Both can happen for the same reply.
     */
    public final void handleServerAction(Context context, Object source, JSONObject json) throws JSONException {
        if (json.has("jumpToPageURL")) {
            closeAndNavigate(context, source, json.getString("jumpToPageURL"));
        }

        if (json.has("alertBoxTitle") || json.has("alertBoxMessage")) {
            if (json.has("alertBoxButtonLabel4")) {
                // four or more buttons are shown as a list in a custom dialog
                Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                AlertDialogLayout layout = new AlertDialogLayout(context);
                // AlertDialogLayout receives every top-level reply field as a string value. The
                // item click listener, attached after show, gets the layout, context and dialog.
                layout.setValue(jsonToContentValues(json));
                dialog.setContentView(layout);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                layout.getListView().setOnItemClickListener(new AlertItemClickListener(this, layout, context, dialog));
            } else {
                this.showAlertFromJson(context, json, source);
            }
        }

    }

    /**
     * Builds buttons from alertBoxButtonLabel1, 2 and 3, each with optional next-page and jump
     * URLs handed to ActionClickListener. Numbering must have no gaps: the loop stops at the first
     * missing label, so labels 1 and 3 without 2 show a single button. A JSONException is printed
     * and no dialog appears.
     */
    public final void showAlertFromJson(Context context, JSONObject json, Object source) {
        try {
            AlertDialog.Builder builder = createAlertDialogBuilder(context,
                    json.has("alertBoxTitle") ? json.getString("alertBoxTitle") : null,
                    json.has("alertBoxMessage") ? json.getString("alertBoxMessage") : null);
            boolean hasThirdButton = json.has("alertBoxButtonLabel3");
            for (int index = 1; json.has("alertBoxButtonLabel" + index); index++) {
                String label = json.getString("alertBoxButtonLabel" + index);
                String nextPageUrl = json.has("alertBoxButtonNextPageURL" + index)
                        ? json.getString("alertBoxButtonNextPageURL" + index) : null;
                String jumpToPageUrl = json.has("alertBoxButtonJumpToPageURL" + index)
                        ? json.getString("alertBoxButtonJumpToPageURL" + index) : null;
                ActionClickListener listener = new ActionClickListener(this, jumpToPageUrl, context, source, nextPageUrl);
                // Placement: one label gives a negative button; labels 1 and 2 give negative and
                // positive; labels 1 to 3 give negative, neutral and positive. A fourth label
                // would get no slot, but handleServerAction sends such replies to the list dialog
                // instead.
                if (index == 1) {
                    builder.setNegativeButton(label, listener);
                } else if (hasThirdButton) {
                    if (index == 2) {
                        builder.setNeutralButton(label, listener);
                    } else if (index == 3) {
                        builder.setPositiveButton(label, listener);
                    }
                } else {
                    builder.setPositiveButton(label, listener);
                }
            }

            builder.create().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers or refreshes the device on the server. Only one registration runs at a time, and
     * without a network the call becomes a delayed retry that keeps the firstLaunch flag.
     */
    public final void sendDeviceInfo(Context context, boolean firstLaunch) {
        if (isNetworkAvailable(context)) {
            if (this.registerDeviceTask == null || this.registerDeviceTask.getStatus() == AsyncTask.Status.FINISHED) {
                this.registerDeviceTask = new DeviceRegisterTask(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.registerDeviceTask.executeOnExecutor(Executors.newCachedThreadPool(), new Boolean[]{firstLaunch});
                } else {
                    this.registerDeviceTask.execute(new Boolean[]{Boolean.valueOf(firstLaunch)});
                }
            }
        } else {
            this.scheduleRetry(context, firstLaunch);
        }

    }

    public final void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * Acts only when both the GPS and the network provider are off. It then asks Play services to
     * check the settings against a high-accuracy and a balanced request, and
     * LocationSettingsCallback receives the result along with requestCode. A provider lookup that
     * throws counts as disabled.
     */
    public final void checkLocationSettings(Context context, int requestCode) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        boolean networkEnabled = false;
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!gpsEnabled && !networkEnabled) {
            GoogleApiClient client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
            client.connect();
            LocationRequest highAccuracyRequest = LocationRequest.create();
            highAccuracyRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationRequest balancedRequest = LocationRequest.create();
            balancedRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(highAccuracyRequest)
                    .addLocationRequest(balancedRequest);
            LocationServices.SettingsApi.checkLocationSettings(client, builder.build())
                    .setResultCallback(new LocationSettingsCallback(this, context, requestCode));
        }

    }

    /**
     * The banner slides down from above its own height over 500 ms and hides itself after ten
     * seconds unless closed sooner. The layout is inflated and padded only on first use; later
     * calls reuse it by id and replace the title. A url makes the whole banner open it on tap, and
     * a null url clears any earlier tap handler.
     */
    public final void showEarnPoints(Context context, String msg, String url) {
        View bannerLayout;
        if (((Activity) context).findViewById(R.id.earn_points_root_layout) == null) {
            bannerLayout = View.inflate(context, R.layout.earn_points, null);
            View bannerContent = bannerLayout.findViewById(R.id.earn_points_layout);
            ((TextView) bannerContent.findViewById(R.id.earn_points_title)).setText(msg);
            ((Activity) context).addContentView(bannerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Padding uses the 320-pixel reference. On a screen whose shorter side is 1080, left,
            // top, right and bottom of 30, 20, 15 and 20 become 101, 68, 51 and 68 pixels.
            bannerContent.findViewById(R.id.earn_points_layout).setPadding(percentOfScreen(30, context),
                    percentOfScreen(20, context), percentOfScreen(15, context), percentOfScreen(20, context));
        } else {
            bannerLayout = ((Activity) context).findViewById(R.id.earn_points_root_layout);
        }

        ((TextView) bannerLayout.findViewById(R.id.earn_points_layout).findViewById(R.id.earn_points_title)).setText(msg);
        bannerLayout.bringToFront();
        bannerLayout.setVisibility(View.VISIBLE);
        Animation slideIn = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        slideIn.setDuration(500L);
        bannerLayout.startAnimation(slideIn);
        if (url != null) {
            bannerLayout.setOnClickListener(new UrlClickListener(this, url, context));
        } else {
            bannerLayout.setOnClickListener(null);
        }

        // A fresh runnable is created on every call; hideEarnPointsBanner removes this current
        // one, and the close button reaches it through DismissClickListener.
        this.hideRunnable = new HideBannerRunnable(this, context);
        bannerLayout.findViewById(R.id.earn_points_close_btn).setOnClickListener(new DismissClickListener(this, context));
        // the banner hides itself after ten seconds
        bannerLayout.postDelayed(this.hideRunnable, 10000L);
    }

    /**
     * Sends an invitation for the given Facebook id value. Unlike loadUserProfile, nothing stops
     * parallel requests. Offline, a dialog offers retry through LinkDialogListener with the same
     * id, or close.
     */
    public final void inviteFriends(Context context, String friendsFacebookId) {
        if (isNetworkAvailable(context)) {
            InviteFriendsTask task = new InviteFriendsTask(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(Executors.newCachedThreadPool(), new String[]{friendsFacebookId});
            } else {
                task.execute(new String[]{friendsFacebookId});
            }
        } else {
            AlertDialog.Builder builder = createDialogBuilder(context);
            builder.setTitle("Alert");
            builder.setMessage("Network connection fail.");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setPositiveButton("retry", new LinkDialogListener(this, context, friendsFacebookId));
            builder.setNegativeButton("close", new DismissDialogListener(this));
            builder.show();
        }

    }

    public interface ChatActionListener {
        void onDismiss();

        void onConfirm();
    }

    /**
     * Unlocks a one-to-one chat. The reply may carry result 1, a messages array whose texts
     * replace stored contents, total_credits, and any fields that handleServerAction understands.
     */
    public static final class ActivateChatTask extends AsyncTask {
        private String senderId = null;
        private Context context;

        public ActivateChatTask(Context ctx) {
            context = ctx;
        }

        /**
         * Posts senderID when one is given, plus the app bundle id, the stored UUID and the
         * locale, as a UTF-8 form. The connection timeout comes from the apiTimeout preference,
         * with 30000 ms as the default. Any failure is printed and the method returns null.
         */
        private String requestActivation(String... senderIds) {
            String result = null;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, getIntPref(context, "apiTimeout", 30000));
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                        + "/api.php?cmd=ActivateChatroom");
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                if (senderIds[0] != null) {
                    // Kept for onPostExecute, which unlocks only the chat with this sender.
                    this.senderId = senderIds[0];
                    params.add(new BasicNameValuePair("senderID", String.valueOf(senderIds[0])));
                }

                params.add(new BasicNameValuePair("appBundleID", context.getResources().getString(R.string.app_bundle_id)));
                params.add(new BasicNameValuePair("UUID", getStringPref(context, "UUID", "")));
                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestActivation((String[]) params);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread. With result 1, the sender's one-to-one chat (refType "0") has its
         * lockedJsonStr cleared. That chat row must already exist, since it is updated without a
         * null check. A null body means the request failed and nothing changes.
         */
        @Override
        protected final void onPostExecute(Object response) {
            String body = (String) response;
            if (body == null) {
                return; // the request failed
            }

            try {
                JSONObject json = new JSONObject(body);
                ChatDatabase database = new ChatDatabase(context, databaseName);
                boolean unlocked = json.has("result") && json.getInt("result") == 1;
                if (this.senderId != null && unlocked) {
                    // the chat with this sender is no longer locked
                    ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), this.senderId, "0");
                    chat.put("lockedJsonStr", "");
                    ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                }

                // total_credits and server actions are read only inside the messages block, so a
                // reply without messages skips both.
                if (json.has("messages")) {
                    JSONArray messages = json.getJSONArray("messages");
                    for (int index = 0; messages.length() > index; index++) {
                        String messageId = messages.getJSONObject(index).getString("id");
                        // Each returned message is matched to a stored record by its server id.
                        // Ids not found locally are skipped rather than inserted.
                        ContentValues record = ChatDatabase.getServerRecord(database.getReadableDatabase(), messageId);
                        if (record != null) {
                            record.put("content", messages.getJSONObject(index).getString("text"));
                            ChatDatabase.updateRecord(database.getWritableDatabase(), record);
                        }
                    }

                    if (json.has("total_credits")) {
                        setStringPref(context, "total_credits", json.getString("total_credits"));
                    }

                    // Forwards the reply to the singleton, passing the context as both context and
                    // source. A jumpToPageURL therefore finishes that context before navigating
                    // when it is an Activity.
                    if (instance != null) {
                        instance.handleServerAction(context, context, json);
                    }
                }

                // The broadcast is limited to this app's package, so only the app's own receivers
                // hear that the chat became active.
                if (context != null && unlocked) {
                    Intent intent = new Intent("ralvilin.livechat.active");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills in names and image URLs for the users that ChatDatabase reported as incomplete, then
     * tells open screens to refresh.
     */
    public static final class UserImageTask extends AsyncTask {
        private Context context;

        public UserImageTask(Context ctx) {
            context = ctx;
        }

        /**
         * The users field carries the id string from getIncompleteUserIds unchanged. Timeout and
         * error handling are the same as in ActivateChatTask.
         */
        private String requestUserImages(String... userIds) {
            String result = null;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, getIntPref(context, "apiTimeout", 30000));
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                        + "/api.php?cmd=GetUserProfileImageURL");
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("users", String.valueOf(userIds[0])));
                params.add(new BasicNameValuePair("appBundleID", context.getResources().getString(R.string.app_bundle_id)));
                params.add(new BasicNameValuePair("UUID", getStringPref(context, "UUID", "")));
                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestUserImages((String[]) params);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object response) {
            String body = (String) response;
            if (body == null) {
                return; // the request failed
            }

            try {
                // The reply must be a JSON array of objects with user_id, user_name and
                // user_image_url. A missing key stops the loop: users already updated stay
                // updated, and the refresh broadcast is skipped.
                JSONArray users = new JSONArray(body);
                ChatDatabase database = new ChatDatabase(context, databaseName);
                for (int index = 0; users.length() > index; index++) {
                    JSONObject user = users.getJSONObject(index);
                    String userId = user.getString("user_id");
                    String userName = user.getString("user_name");
                    String imageUrl = user.getString("user_image_url");
                    ContentValues values = new ContentValues();
                    values.put("_userID", userId);
                    values.put("userName", userName);
                    values.put("imageURL", imageUrl);
                    ChatDatabase.updateUser(database.getWritableDatabase(), values);
                }

                // The refresh broadcast goes out only after every user in the reply has been
                // stored.
                if (context != null) {
                    Intent intent = new Intent("ralvilin.livechat.refreshed");
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so it can send the session's uuid and bundleId directly instead of reading
     * the UUID preference.
     */
    private final class InviteFriendsTask extends AsyncTask {
        private Context context;

        public InviteFriendsTask(Context ctx) {
            context = ctx;
        }

        /**
         * Form fields are UUID, appBundleID, friendsFacebookID and locale. A failure is printed
         * and the method returns null.
         */
        private String requestInvite(String... friendsFacebookIds) {
            String result = null;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, getIntPref(context, "apiTimeout", 30000));
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                        + "/api?cmd=InviteFriends");
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("UUID", uuid));
                params.add(new BasicNameValuePair("appBundleID", bundleId));
                params.add(new BasicNameValuePair("friendsFacebookID", friendsFacebookIds[0]));
                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestInvite((String[]) params);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object response) {
            this.isCancelled();
        }
    }

    /**
     * Polls for chat entries and stores them. Parsing and database writes happen in
     * doInBackground, so they stay off the UI thread.
     */
    public static final class MessengerUpdatesTask extends AsyncTask {
        private Context context;

        public MessengerUpdatesTask(Context ctx) {
            context = ctx;
        }

        /**
         * A last id of 0 means no server message is stored yet, and lastMessageID is then left out
         * of the form. The raw reply is processed before it is returned. A failure at any step
         * returns null, but onPostExecute still broadcasts a refresh.
         */
        private String requestUpdates(Integer... lastMessageIds) {
            String result;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, getIntPref(context, "apiTimeout", 30000));
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                        + "/api.php?cmd=MessengerGetUpdates");
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                if (lastMessageIds[0].intValue() != 0) {
                    params.add(new BasicNameValuePair("lastMessageID", String.valueOf(lastMessageIds[0])));
                }

                params.add(new BasicNameValuePair("appBundleID", context.getResources().getString(R.string.app_bundle_id)));
                params.add(new BasicNameValuePair("UUID", getStringPref(context, "UUID", "")));
                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
                this.processUpdates(result);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        /**
         * Nothing is stored until a userid preference exists, because messages the current user
         * sent need it as their senderID. The whole array is parsed inside one try block, so a
         * malformed entry stops the batch while earlier entries stay written.
         */
        private void processUpdates(String response) {
            try {
                String currentUserId = getStringPref(context, "userid", null);
                if (currentUserId != null) {
                    JSONArray entries = new JSONArray(response);
                    ChatDatabase database = new ChatDatabase(context, databaseName);
                    for (int index = 0; index < entries.length(); index++) {
                        JSONObject entry = entries.getJSONObject(index);
                        String senderId = "";
                        String receiverId = "";
                        if (entry.has("senderID")) {
                            senderId = entry.getString("senderID");
                        }
                        if (entry.has("receiverID")) {
                            receiverId = entry.getString("receiverID");
                        }
                        // status, chatgroupID and unlock_message are optional. Absent values
                        // become empty strings, or null for unlock_message, and steer the branch
                        // choice below.
                        String status = entry.has("status") ? entry.getString("status") : "";
                        String groupId = entry.has("chatgroupID") ? entry.getString("chatgroupID") : "";
                        String unlockMessage = entry.has("unlock_message") ? entry.getString("unlock_message") : null;

                        // A group entry has no sender and no receiver, or any group id. With a
                        // status it records a change; without a status but with a group id it is a
                        // group message; with neither it is ignored. Everything else is a
                        // one-to-one message.
                        if (senderId.length() <= 0 && receiverId.length() <= 0 || groupId.length() != 0) {
                            if (status.length() > 0) {
                                // group status change (join, leave, rename)
                                String groupName = entry.has("group_name") ? entry.getString("group_name") : "";
                                String adminId = entry.has("group_admin_user_id")
                                        ? entry.getString("group_admin_user_id") : "";
                                String messageId = entry.has("id") ? entry.getString("id") : "";
                                // status must itself be JSON text. USER and USERNAME name the
                                // affected member and are both optional.
                                JSONObject statusJson = new JSONObject(status);
                                String statusUserId = "";
                                String statusUserName = "";
                                if (statusJson.has("USER")) {
                                    statusUserId = statusJson.getString("USER");
                                }
                                if (statusJson.has("USERNAME")) {
                                    statusUserName = statusJson.getString("USERNAME");
                                }
                                // Members other than the current user are inserted, or renamed
                                // when their stored name differs, so the change can show a name.
                                // The current user's own entry is left alone.
                                if (!statusUserId.equals(getStringPref(context, "userid", null))) {
                                    ContentValues user = ChatDatabase.getUser(database.getReadableDatabase(), statusUserId);
                                    if (user == null && statusUserId.length() > 0 && statusUserName.length() > 0) {
                                        user = new ContentValues();
                                        user.put("_userID", statusUserId);
                                        user.put("userName", statusUserName);
                                        ChatDatabase.insertUser(database.getWritableDatabase(), user);
                                        user.clear();
                                    } else if (statusUserId.length() > 0 && statusUserName.length() > 0
                                            && !statusUserName.equals(user.getAsString("userName"))) {
                                        ContentValues updatedUser = new ContentValues();
                                        updatedUser.put("_userID", statusUserId);
                                        updatedUser.put("userName", statusUserName);
                                        ChatDatabase.updateUser(database.getWritableDatabase(), updatedUser);
                                    }
                                }
                                boolean isNewGroup = false;
                                // Status entries always overwrite the group's name, owner and
                                // member list. group_users is required, and a missing key stops
                                // the batch here.
                                ContentValues group = ChatDatabase.getGroup(database.getReadableDatabase(), groupId);
                                if (group == null) {
                                    group = new ContentValues();
                                    group.put("_groupID", groupId);
                                    isNewGroup = true;
                                }
                                group.put("groupName", groupName);
                                group.put("ownerID", adminId);
                                group.put("users", entry.getString("group_users"));
                                if (isNewGroup) {
                                    ChatDatabase.insertGroup(database.getWritableDatabase(), group);
                                } else {
                                    ChatDatabase.updateGroup(database.getWritableDatabase(), group);
                                }
                                group.clear();
                                ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), groupId, "1");
                                if (chat == null) {
                                    chat = new ContentValues();
                                    chat.put("refType", "1");
                                    chat.put("refID", groupId);
                                    chat.put("lastMessageID", messageId);
                                    // A new chat takes the highest chat id plus one: if chats
                                    // exist up to id 7, the new one gets 8.
                                    chat.put("_chatID", Integer.valueOf(ChatDatabase.getLastChatId(database.getReadableDatabase()) + 1));
                                    ChatDatabase.insertChat(database.getWritableDatabase(), chat);
                                } else {
                                    chat.put("lastMessageID", messageId);
                                    ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                                }
                                // Status changes become records with contentType "4" and status
                                // "4" that hold the raw status JSON as their content.
                                ContentValues record = new ContentValues();
                                record.put("_messageID", messageId);
                                record.put("dateTime", entry.getString("sendtime"));
                                record.put("contentType", "4");
                                record.put("content", status);
                                record.put("status", "4");
                                record.put("chatID", chat.getAsString("_chatID"));
                                ChatDatabase.insertRecord(database.getWritableDatabase(), record);
                            } else if (groupId.length() > 0) {
                                // message in a group chat
                                String groupName = entry.getString("group_name");
                                // Group messages require group_name, group_admin_user_id, id and
                                // sender_name; if any is missing, getString throws and the batch
                                // stops.
                                String adminId = entry.getString("group_admin_user_id");
                                String messageId = entry.getString("id");
                                String senderName = entry.getString("sender_name");
                                if (senderId.length() > 0) {
                                    ContentValues user = ChatDatabase.getUser(database.getReadableDatabase(), senderId);
                                    if (user == null && senderId.length() > 0 && senderName.length() > 0) {
                                        ContentValues newUser = new ContentValues();
                                        newUser.put("_userID", senderId);
                                        newUser.put("userName", senderName);
                                        ChatDatabase.insertUser(database.getWritableDatabase(), newUser);
                                        newUser.clear();
                                    } else if (user != null && senderId.length() > 0 && senderName.length() > 0
                                            && !senderName.equals(user.getAsString("userName"))) {
                                        user.put("userName", senderName);
                                        ChatDatabase.updateUser(database.getWritableDatabase(), user);
                                    }
                                }
                                ContentValues group = ChatDatabase.getGroup(database.getReadableDatabase(), groupId);
                                boolean isNewGroup;
                                if (group == null) {
                                    group = new ContentValues();
                                    group.put("_groupID", groupId);
                                    group.put("groupName", groupName);
                                    group.put("ownerID", adminId);
                                    isNewGroup = true;
                                } else {
                                    isNewGroup = false;
                                }
                                boolean nameChanged = false;
                                // An existing group is written back only when its name changed.
                                // The owner id is set only on new groups and is never updated
                                // here.
                                if (!groupName.equals(group.getAsString("groupName"))) {
                                    group.put("groupName", groupName);
                                    nameChanged = true;
                                }
                                if (isNewGroup) {
                                    ChatDatabase.insertGroup(database.getWritableDatabase(), group);
                                } else if (nameChanged) {
                                    ChatDatabase.updateGroup(database.getWritableDatabase(), group);
                                }
                                group.clear();
                                ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), groupId, "1");
                                if (chat == null) {
                                    chat = new ContentValues();
                                    chat.put("refType", "1");
                                    chat.put("refID", groupId);
                                    chat.put("lastMessageID", messageId);
                                    chat.put("_chatID", Integer.valueOf(ChatDatabase.getLastChatId(database.getReadableDatabase()) + 1));
                                    ChatDatabase.insertChat(database.getWritableDatabase(), chat);
                                } else {
                                    chat.put("lastMessageID", messageId);
                                    ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                                }
                                ContentValues record = new ContentValues();
                                record.put("_messageID", messageId);
                                record.put("dateTime", entry.getString("sendtime"));
                                // Text wins over item. A non-empty text gives contentType "1".
                                // Otherwise a non-empty item gives "3", with its page_thumb_url
                                // stored as imageURL. With neither, the record has no contentType
                                // or content.
                                String text = entry.has("text") ? entry.getString("text") : "";
                                String item = "";
                                if (entry.has("item")) {
                                    item = entry.getString("item");
                                }
                                if (text.length() > 0) {
                                    record.put("contentType", "1");
                                    record.put("content", text);
                                } else if (item.length() > 0) {
                                    record.put("contentType", "3");
                                    record.put("content", item);
                                    JSONObject itemJson = new JSONObject(item);
                                    if (itemJson.has("page_thumb_url")) {
                                        record.put("imageURL", itemJson.getString("page_thumb_url"));
                                    }
                                }
                                record.put("chatID", chat.getAsString("_chatID"));
                                // An entry without a sender is one the current user wrote. It is
                                // stored under currentUserId with status "2"; messages from others
                                // get status "4".
                                if (senderId.length() > 0) {
                                    record.put("senderID", senderId);
                                    record.put("status", "4");
                                } else {
                                    record.put("senderID", currentUserId);
                                    record.put("status", "2");
                                }
                                ChatDatabase.insertRecord(database.getWritableDatabase(), record);
                                record.clear();
                            }
                        } else {
                            // one-to-one message
                            String messageId = entry.getString("id");
                            // Only id and sendtime are required for one-to-one entries;
                            // sender_name is optional and only renames or creates the sender when
                            // present.
                            String senderName = "";
                            if (entry.has("sender_name")) {
                                senderName = entry.getString("sender_name");
                            }
                            String recordStatus;
                            // No sender means the current user wrote to receiverId: the peer is
                            // created without a name if unknown, and the record gets status "2".
                            // Otherwise the sender is the peer. It is created or renamed, and
                            // receiverId switches to senderId, so the chat is keyed by the other
                            // party in both cases.
                            if (senderId.length() == 0) {
                                if (ChatDatabase.getUser(database.getWritableDatabase(), receiverId) == null) {
                                    ContentValues user = new ContentValues();
                                    user.put("_userID", receiverId);
                                    ChatDatabase.insertUser(database.getReadableDatabase(), user);
                                    user.clear();
                                    recordStatus = "2";
                                } else {
                                    recordStatus = "2";
                                }
                            } else {
                                ContentValues user = ChatDatabase.getUser(database.getWritableDatabase(), senderId);
                                if (user == null && senderId.length() > 0 && senderName.length() > 0) {
                                    ContentValues newUser = new ContentValues();
                                    newUser.put("_userID", senderId);
                                    newUser.put("userName", senderName);
                                    ChatDatabase.insertUser(database.getWritableDatabase(), newUser);
                                    recordStatus = "4";
                                    receiverId = senderId;
                                } else {
                                    if (user != null && senderId.length() > 0 && senderName.length() > 0
                                            && !senderName.equals(user.getAsString("userName"))) {
                                        user.put("userName", senderName);
                                        ChatDatabase.updateUser(database.getWritableDatabase(), user);
                                    }
                                    recordStatus = "4";
                                    receiverId = senderId;
                                }
                            }
                            // One-to-one chats use refType "0" with the peer id as refID. An
                            // unlock_message, when present, is saved as lockedJsonStr on both new
                            // and existing chats.
                            ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), receiverId, "0");
                            if (chat == null) {
                                chat = new ContentValues();
                                chat.put("refType", "0");
                                chat.put("refID", receiverId);
                                chat.put("lastMessageID", messageId);
                                if (unlockMessage != null) {
                                    chat.put("lockedJsonStr", unlockMessage);
                                }
                                chat.put("_chatID", Integer.valueOf(ChatDatabase.getLastChatId(database.getReadableDatabase()) + 1));
                                ChatDatabase.insertChat(database.getWritableDatabase(), chat);
                            } else {
                                if (unlockMessage != null) {
                                    chat.put("lockedJsonStr", unlockMessage);
                                }
                                chat.put("lastMessageID", messageId);
                                ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                            }
                            ContentValues record = new ContentValues();
                            record.put("_messageID", messageId);
                            record.put("dateTime", entry.getString("sendtime"));
                            if (entry.has("ref_type")) {
                                record.put("contentType", entry.getString("ref_type"));
                            }
                            record.put("chatID", chat.getAsString("_chatID"));
                            record.put("status", recordStatus);
                            if (senderId.length() > 0) {
                                record.put("senderID", senderId);
                            } else {
                                record.put("senderID", currentUserId);
                            }
                            String text = entry.has("text") ? entry.getString("text") : "";
                            String item = "";
                            if (entry.has("item")) {
                                item = entry.getString("item");
                            }
                            // Without text the record becomes an item with contentType "3", even
                            // when item is empty. No image URL is extracted here, unlike for group
                            // messages.
                            if (text.length() > 0) {
                                record.put("contentType", "1");
                                record.put("content", text);
                            } else {
                                record.put("contentType", "3");
                                record.put("content", item);
                            }
                            ChatDatabase.insertRecord(database.getWritableDatabase(), record);
                            record.clear();
                            chat.clear();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestUpdates((Integer[]) params);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        /**
         * Broadcasts a refresh after every run, successful or not, as long as context is set.
         */
        @Override
        protected final void onPostExecute(Object response) {
            if (context != null) {
                Intent intent = new Intent("ralvilin.livechat.refreshed");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }

        }
    }

    public abstract static class ActionCallback {
    }

    /**
     * UserProfileTask calls this after it has stored the profile fields, and only when the reply
     * parsed cleanly.
     */
    public interface ProfileCallback {
        void onProfileLoaded();
    }

    /**
     * Sends the GCM id with the session uuid and locale. This client is built without an explicit
     * connection timeout, unlike the other tasks, and the reply is ignored.
     */
    private final class RegisterTokenTask extends AsyncTask {
        private Context context;

        public RegisterTokenTask(Context ctx) {
            context = ctx;
        }

        private String requestToken() {
            String result = null;

            try {
                HttpClient client = new DefaultHttpClient();
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                HttpPost post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                        + "/api?cmd=RegisterToken");
                params.add(new BasicNameValuePair("gcmID", gcmRegId));
                params.add(new BasicNameValuePair("UUID", uuid));
                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestToken();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object response) {
        }
    }

    /**
     * Sends one pending message. On success, the reply is processed like a poll: the local pending
     * record is deleted and replaced by the server's copy, the remaining pending records are
     * renumbered, and onPostExecute schedules the next send.
     */
    public static final class SendMessageTask extends AsyncTask {
        Context context;
        private ChatDatabase database;
        /**
         * refID of the message's chat, looked up in requestSend. It is used for reply entries that
         * carry a result but no receiverID.
         */
        private String receiverId;
        private ContentValues message;

        public SendMessageTask(Context ctx) {
            context = ctx;
            database = new ChatDatabase(context, databaseName);
        }

        /**
         * Only messages[0] is sent. lastMessageID is the current highest server message id, and
         * receiverID is the refID of the chat that the record belongs to. A missing chat row makes
         * that lookup throw, and the send returns null.
         */
        private String requestSend(ContentValues... messages) {
            String result;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, getIntPref(context, "apiTimeout", 30000));
                HttpClient client = new DefaultHttpClient(httpParams);
                String baseUrl = String.valueOf(getStringPref(context, "DYNAMIC_URL", "https://m.service.example"));
                HttpPost post = new HttpPost(baseUrl + "/api.php?cmd=MessengerSendMessage");
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                message = messages[0];
                String lastMessageId = String.valueOf(ChatDatabase.getLastServerMessageId(database.getReadableDatabase()));
                params.add(new BasicNameValuePair("lastMessageID", lastMessageId));
                receiverId = ChatDatabase.getChatById(database.getReadableDatabase(),
                        new String[]{message.getAsString("chatID")}).getAsString("refID");
                params.add(new BasicNameValuePair("text", message.getAsString("content")));
                params.add(new BasicNameValuePair("receiverID", receiverId));
                params.add(new BasicNameValuePair("appBundleID", context.getResources().getString(R.string.app_bundle_id)));
                params.add(new BasicNameValuePair("UUID", getStringPref(context, "UUID", "")));
                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
                this.processResponse(result);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        // renumbers the remaining pending messages after the sent one
        private void resendPending() {
            // Each remaining pending record gets the highest server message id plus one, read
            // again for every record. With 120 as that id, the next record is updated to 121.
            ArrayList pending = ChatDatabase.getPendingRecords(database.getReadableDatabase());
            if (pending != null) {
                for (int index = 0; pending.size() > index; index++) {
                    ContentValues record = (ContentValues) pending.get(index);
                    record.put("_messageID", Integer.valueOf(ChatDatabase.getLastServerMessageId(database.getReadableDatabase()) + 1));
                    ChatDatabase.updateRecord(database.getWritableDatabase(), record);
                }
            }

        }

        /**
         * Same parsing as MessengerUpdatesTask.processUpdates, with three differences. An entry
         * with result 1 deletes the sent pending record and renumbers the rest. An entry with a
         * result but no receiverID is filed under this chat's receiverId. One-to-one entries
         * prefer message_id over id, and fall back to the sent content when text is missing.
         */
        private void processResponse(String response) {
            try {
                String currentUserId = getStringPref(context, "userid", null);
                if (currentUserId != null) {
                    JSONArray entries = new JSONArray(response);
                    for (int index = 0; index < entries.length(); index++) {
                        JSONObject entry = entries.getJSONObject(index);
                        // result 1 confirms the send. The pending copy is removed before the
                        // server's version is inserted below, so the message is not listed twice.
                        if (entry.has("result") && entry.getInt("result") == 1) {
                            ChatDatabase.deleteRecord(database.getWritableDatabase(), message);
                            this.resendPending();
                        }

                        String senderId = "";
                        String receiverId = "";
                        // A confirmation entry without receiverID would otherwise look like a
                        // group entry. Seeding receiverId from the chat's refID files it in that
                        // one-to-one chat as an outgoing message.
                        if (entry.has("result")) {
                            receiverId = this.receiverId;
                        }
                        if (entry.has("senderID")) {
                            senderId = entry.getString("senderID");
                        }
                        if (entry.has("receiverID")) {
                            receiverId = entry.getString("receiverID");
                        }
                        String status = entry.has("status") ? entry.getString("status") : "";
                        String groupId = entry.has("chatgroupID") ? entry.getString("chatgroupID") : "";
                        String unlockMessage = entry.has("unlock_message") ? entry.getString("unlock_message") : null;

                        if (senderId.length() <= 0 && receiverId.length() <= 0 || groupId.length() != 0) {
                            if (status.length() > 0) {
                                // group status change (join, leave, rename)
                                String groupName = entry.has("group_name") ? entry.getString("group_name") : "";
                                String adminId = entry.has("group_admin_user_id")
                                        ? entry.getString("group_admin_user_id") : "";
                                String messageId = entry.has("id") ? entry.getString("id") : "";
                                JSONObject statusJson = new JSONObject(status);
                                String statusUserId = "";
                                String statusUserName = "";
                                if (statusJson.has("USER")) {
                                    statusUserId = statusJson.getString("USER");
                                }
                                if (statusJson.has("USERNAME")) {
                                    statusUserName = statusJson.getString("USERNAME");
                                }
                                // Member handling matches processUpdates: other users are inserted
                                // or renamed, and the current user is skipped.
                                if (!statusUserId.equals(getStringPref(context, "userid", null))) {
                                    ContentValues user = ChatDatabase.getUser(database.getReadableDatabase(), statusUserId);
                                    if (user == null && statusUserId.length() > 0 && statusUserName.length() > 0) {
                                        user = new ContentValues();
                                        user.put("_userID", statusUserId);
                                        user.put("userName", statusUserName);
                                        ChatDatabase.insertUser(database.getWritableDatabase(), user);
                                        user.clear();
                                    } else if (statusUserId.length() > 0 && statusUserName.length() > 0
                                            && !statusUserName.equals(user.getAsString("userName"))) {
                                        ContentValues updatedUser = new ContentValues();
                                        updatedUser.put("_userID", statusUserId);
                                        updatedUser.put("userName", statusUserName);
                                        ChatDatabase.updateUser(database.getWritableDatabase(), updatedUser);
                                    }
                                }
                                boolean isNewGroup = false;
                                ContentValues group = ChatDatabase.getGroup(database.getReadableDatabase(), groupId);
                                if (group == null) {
                                    group = new ContentValues();
                                    group.put("_groupID", groupId);
                                    isNewGroup = true;
                                }
                                group.put("groupName", groupName);
                                group.put("ownerID", adminId);
                                group.put("users", entry.getString("group_users"));
                                if (isNewGroup) {
                                    ChatDatabase.insertGroup(database.getWritableDatabase(), group);
                                } else {
                                    ChatDatabase.updateGroup(database.getWritableDatabase(), group);
                                }
                                group.clear();
                                // Chat ids follow the same rule here: a new group chat gets the
                                // highest chat id plus one.
                                ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), groupId, "1");
                                if (chat == null) {
                                    chat = new ContentValues();
                                    chat.put("refType", "1");
                                    chat.put("refID", groupId);
                                    chat.put("lastMessageID", messageId);
                                    chat.put("_chatID", Integer.valueOf(ChatDatabase.getLastChatId(database.getReadableDatabase()) + 1));
                                    ChatDatabase.insertChat(database.getWritableDatabase(), chat);
                                } else {
                                    chat.put("lastMessageID", messageId);
                                    ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                                }
                                ContentValues record = new ContentValues();
                                record.put("_messageID", messageId);
                                record.put("dateTime", entry.getString("sendtime"));
                                record.put("contentType", "4");
                                record.put("content", status);
                                record.put("status", "4");
                                record.put("chatID", chat.getAsString("_chatID"));
                                ChatDatabase.insertRecord(database.getWritableDatabase(), record);
                            } else if (groupId.length() > 0) {
                                // message in a group chat
                                String groupName = entry.getString("group_name");
                                String adminId = entry.getString("group_admin_user_id");
                                String messageId = entry.getString("id");
                                String senderName = entry.getString("sender_name");
                                if (senderId.length() > 0) {
                                    ContentValues user = ChatDatabase.getUser(database.getReadableDatabase(), senderId);
                                    if (user == null && senderId.length() > 0 && senderName.length() > 0) {
                                        ContentValues newUser = new ContentValues();
                                        newUser.put("_userID", senderId);
                                        newUser.put("userName", senderName);
                                        ChatDatabase.insertUser(database.getWritableDatabase(), newUser);
                                        newUser.clear();
                                    } else if (user != null && senderId.length() > 0 && senderName.length() > 0
                                            && !senderName.equals(user.getAsString("userName"))) {
                                        user.put("userName", senderName);
                                        ChatDatabase.updateUser(database.getWritableDatabase(), user);
                                    }
                                }
                                ContentValues group = ChatDatabase.getGroup(database.getReadableDatabase(), groupId);
                                boolean isNewGroup;
                                if (group == null) {
                                    group = new ContentValues();
                                    group.put("_groupID", groupId);
                                    group.put("groupName", groupName);
                                    group.put("ownerID", adminId);
                                    isNewGroup = true;
                                } else {
                                    isNewGroup = false;
                                }
                                boolean nameChanged = false;
                                if (!groupName.equals(group.getAsString("groupName"))) {
                                    group.put("groupName", groupName);
                                    nameChanged = true;
                                }
                                if (isNewGroup) {
                                    ChatDatabase.insertGroup(database.getWritableDatabase(), group);
                                } else if (nameChanged) {
                                    ChatDatabase.updateGroup(database.getWritableDatabase(), group);
                                }
                                group.clear();
                                ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), groupId, "1");
                                if (chat == null) {
                                    chat = new ContentValues();
                                    chat.put("refType", "1");
                                    chat.put("refID", groupId);
                                    chat.put("lastMessageID", messageId);
                                    chat.put("_chatID", Integer.valueOf(ChatDatabase.getLastChatId(database.getReadableDatabase()) + 1));
                                    ChatDatabase.insertChat(database.getWritableDatabase(), chat);
                                } else {
                                    chat.put("lastMessageID", messageId);
                                    ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                                }
                                ContentValues record = new ContentValues();
                                record.put("_messageID", messageId);
                                record.put("dateTime", entry.getString("sendtime"));
                                String text = entry.has("text") ? entry.getString("text") : "";
                                String item = "";
                                if (entry.has("item")) {
                                    item = entry.getString("item");
                                }
                                // Group content rules match processUpdates: text gives type "1",
                                // and otherwise a non-empty item gives "3" together with its
                                // thumbnail URL.
                                if (text.length() > 0) {
                                    record.put("contentType", "1");
                                    record.put("content", text);
                                } else if (item.length() > 0) {
                                    record.put("contentType", "3");
                                    record.put("content", item);
                                    JSONObject itemJson = new JSONObject(item);
                                    if (itemJson.has("page_thumb_url")) {
                                        record.put("imageURL", itemJson.getString("page_thumb_url"));
                                    }
                                }
                                record.put("chatID", chat.getAsString("_chatID"));
                                if (senderId.length() > 0) {
                                    record.put("senderID", senderId);
                                    record.put("status", "4");
                                } else {
                                    record.put("senderID", currentUserId);
                                    record.put("status", "2");
                                }
                                ChatDatabase.insertRecord(database.getWritableDatabase(), record);
                                record.clear();
                            }
                        } else {
                            // one-to-one message
                            String messageId;
                            // Confirmations may name the stored message by message_id. Other
                            // entries use id, which must then be present or the batch stops.
                            if (entry.has("message_id")) {
                                messageId = entry.getString("message_id");
                            } else {
                                messageId = entry.getString("id");
                            }
                            String senderName = "";
                            if (entry.has("sender_name")) {
                                senderName = entry.getString("sender_name");
                            }
                            String recordStatus;
                            // With no sender, the message is the current user's own: status "2",
                            // filed under receiverId. A received message is filed under its sender
                            // with status "4".
                            if (senderId.length() == 0) {
                                if (ChatDatabase.getUser(database.getWritableDatabase(), receiverId) == null) {
                                    ContentValues user = new ContentValues();
                                    user.put("_userID", receiverId);
                                    ChatDatabase.insertUser(database.getReadableDatabase(), user);
                                    user.clear();
                                    recordStatus = "2";
                                } else {
                                    recordStatus = "2";
                                }
                            } else {
                                ContentValues user = ChatDatabase.getUser(database.getWritableDatabase(), senderId);
                                if (user == null && senderId.length() > 0 && senderName.length() > 0) {
                                    ContentValues newUser = new ContentValues();
                                    newUser.put("_userID", senderId);
                                    newUser.put("userName", senderName);
                                    ChatDatabase.insertUser(database.getWritableDatabase(), newUser);
                                    recordStatus = "4";
                                    receiverId = senderId;
                                } else {
                                    if (user != null && senderId.length() > 0 && senderName.length() > 0
                                            && !senderName.equals(user.getAsString("userName"))) {
                                        user.put("userName", senderName);
                                        ChatDatabase.updateUser(database.getWritableDatabase(), user);
                                    }
                                    recordStatus = "4";
                                    receiverId = senderId;
                                }
                            }
                            // Chat lookup, id assignment and unlock_message handling are the same
                            // as for polled one-to-one messages.
                            ContentValues chat = ChatDatabase.getChatByRef(database.getReadableDatabase(), receiverId, "0");
                            if (chat == null) {
                                chat = new ContentValues();
                                chat.put("refType", "0");
                                chat.put("refID", receiverId);
                                chat.put("lastMessageID", messageId);
                                if (unlockMessage != null) {
                                    chat.put("lockedJsonStr", unlockMessage);
                                }
                                chat.put("_chatID", Integer.valueOf(ChatDatabase.getLastChatId(database.getReadableDatabase()) + 1));
                                ChatDatabase.insertChat(database.getWritableDatabase(), chat);
                            } else {
                                if (unlockMessage != null) {
                                    chat.put("lockedJsonStr", unlockMessage);
                                }
                                chat.put("lastMessageID", messageId);
                                ChatDatabase.updateChat(database.getWritableDatabase(), chat);
                            }
                            ContentValues record = new ContentValues();
                            record.put("_messageID", messageId);
                            record.put("dateTime", entry.getString("sendtime"));
                            if (entry.has("ref_type")) {
                                record.put("contentType", entry.getString("ref_type"));
                            }
                            record.put("chatID", chat.getAsString("_chatID"));
                            record.put("status", recordStatus);
                            if (senderId.length() > 0) {
                                record.put("senderID", senderId);
                            } else {
                                record.put("senderID", currentUserId);
                            }
                            String text;
                            if (entry.has("text")) {
                                text = entry.getString("text");
                            } else {
                                // A reply without text keeps the message as the user typed it,
                                // taken from the sent record.
                                text = message.getAsString("content");
                            }
                            String item = "";
                            if (entry.has("item")) {
                                item = entry.getString("item");
                            }
                            if (text.length() > 0) {
                                record.put("contentType", "1");
                                record.put("content", text);
                            } else {
                                record.put("contentType", "3");
                                record.put("content", item);
                            }
                            ChatDatabase.insertRecord(database.getWritableDatabase(), record);
                            record.clear();
                            chat.clear();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestSend((ContentValues[]) params);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        /**
         * Only a non-null reply triggers the refresh broadcast and, 50 ms later on the UI thread,
         * SendNextPendingRunnable. After a failed send the chain stops and the record stays
         * pending until syncPendingMessages is called again.
         */
        @Override
        protected final void onPostExecute(Object response) {
            if (response != null && context != null) {
                Intent intent = new Intent("ralvilin.livechat.refreshed");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                new Handler().postDelayed(new SendNextPendingRunnable(this), 50L);
            }

        }
    }

    /**
     * An inner class that sends the session's bundleId and uuid. It posts a multipart body rather
     * than a URL-encoded form.
     */
    private final class UserProfileTask extends AsyncTask {
        private Context context;
        private ProfileCallback callback;

        private UserProfileTask(Context ctx, ProfileCallback cb) {
            context = ctx;
            callback = cb;
        }

        /**
         * Uses the apiTimeout preference like the chat tasks. Any failure is printed and the
         * method returns null.
         */
        private String requestProfile() {
            String result = null;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, getIntPref(context, "apiTimeout", 30000));
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpPost post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                        + "/api?cmd=UserProfile");
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("locale", new StringBody(getLanguage2(context)));
                entity.addPart("appBundleID", new StringBody(bundleId));
                entity.addPart("UUID", new StringBody(uuid));
                post.setEntity(entity);
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestProfile();
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        /**
         * Unless cancelled, hides the loading overlay first, then stores each profile field that
         * is present; missing fields keep their old values. userName is always rewritten:
         * firstName Ann with lastName Lee gives "Ann Lee", only lastName gives "Lee", and neither
         * gives an empty name.
         */
        @Override
        protected final void onPostExecute(Object response) {
            String body = (String) response;
            if (!isCancelled()) {
                hideLoading(context);
                if (body != null) {
                    try {
                        JSONObject profile = new JSONObject(body);
                        if (profile.has("imageURL1")) {
                            setUserProfileImage(context, profile.getString("imageURL1"));
                        }

                        String fullName = "";
                        if (profile.has("firstName")) {
                            fullName = "" + profile.getString("firstName");
                            setUserFirstName(context, profile.getString("firstName"));
                        }

                        if (profile.has("lastName")) {
                            if (fullName.length() > 0) {
                                fullName = fullName + " ";
                            }

                            fullName = fullName + profile.getString("lastName");
                            setUserLastName(context, profile.getString("lastName"));
                        }

                        setUserName(context, fullName);
                        if (profile.has("email")) {
                            setUserEmail(context, profile.getString("email"));
                        }

                        if (profile.has("gender")) {
                            setUserGender(context, profile.getString("gender"));
                        }

                        if (profile.has("phone")) {
                            setUserPhone(context, profile.getString("phone"));
                        }

                        // age is stored only when it reads as a positive number. getInt throws for
                        // non-numeric text, and that ends processing before the callback.
                        if (profile.has("age") && profile.getInt("age") > 0) {
                            setUserAge(context, profile.getString("age"));
                        }

                        // The callback runs only after a reply has parsed cleanly. A failed
                        // request or bad JSON leaves it uncalled while the overlay is still
                        // hidden.
                        if (callback != null) {
                            callback.onProfileLoaded();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Reports device, locale, location and push details to the server and stores the counters it
     * returns. A failed request schedules a retry with the same firstLaunch flag.
     */
    private final class DeviceRegisterTask extends AsyncTask {
        private boolean firstLaunch;
        private Context context;
        private TelephonyManager telephonyManager;

        public DeviceRegisterTask(Context ctx) {
            context = ctx;
            telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * Unlike the chat tasks, this uses a fixed 30-second connection timeout.
         * facebookAccessToken is null when no token is saved.
         */
        private String requestRegistration(Boolean... flags) {
            String result = null;

            try {
                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpClient client = new DefaultHttpClient(httpParams);
                ArrayList<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("appBundleID", bundleId));
                params.add(new BasicNameValuePair("UUID", uuid));
                params.add(new BasicNameValuePair("deviceModel", getDeviceName()));
                params.add(new BasicNameValuePair("time_zone", getTimezoneOffset()));
                params.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("carrier", telephonyManager.getSimOperatorName()));
                params.add(new BasicNameValuePair("os", "android"));
                params.add(new BasicNameValuePair("osLanguage", Locale.getDefault().getLanguage()));
                params.add(new BasicNameValuePair("screenWidth", String.valueOf(getScreenWidth(context))));
                params.add(new BasicNameValuePair("screenHeight", String.valueOf(getScreenHeight(context))));
                params.add(new BasicNameValuePair("facebookAccessToken", getStringPref(context, "AccessToken", null)));
                params.add(new BasicNameValuePair("device_time", formatCurrentDate("yyyy-MM-dd HH:mm:ss")));
                // Coordinates are sent only when both are known. A string of exactly "0" in either
                // one marks the position as unknown.
                if (!latitude.equals("0") && !longitude.equals("0")) {
                    params.add(new BasicNameValuePair("lat", latitude));
                    params.add(new BasicNameValuePair("lng", longitude));
                }

                params.add(new BasicNameValuePair("locale", getLanguage2(context)));
                if (getStringPref(context, "gcmErrorLog", null) != null) {
                    // the stored GCM error is reported once and then cleared
                    params.add(new BasicNameValuePair("gcmErrorLog", getStringPref(context, "gcmErrorLog", null)));
                    // Storing null removes the key, so the check above fails on the next
                    // registration until a new error is saved.
                    setStringPref(context, "gcmErrorLog", null);
                }

                params.add(new BasicNameValuePair("gcmID", getStringPref(context, "regid", "")));
                // Kept in a field so that onPostExecute can pass the same flag to scheduleRetry.
                firstLaunch = flags[0];
                HttpPost post;
                // Both branches post to the same command; the first-launch call only adds
                // firstLaunch=1.
                if (!flags[0]) {
                    post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example")
                            + "/api?cmd=RegisterDevice");
                } else {
                    post = new HttpPost(getStringPref(context, "DYNAMIC_URL", "https://m.service.example") + "/api?cmd=RegisterDevice");
                    params.add(new BasicNameValuePair("firstLaunch", "1"));
                }

                params.add(new BasicNameValuePair("appVersion", getVersionName(context)));
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                result = EntityUtils.toString(client.execute(post).getEntity(), (Charset) null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.requestRegistration((Boolean[]) params);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Object response) {
            String body = (String) response;
            if (body != null) {
                try {
                    JSONObject json = new JSONObject(body);
                    // A reply with result 0 changes nothing. Any other reply, including one with
                    // no result at all, goes on to update the stored counters and the menu.
                    if (!json.has("result") || json.getInt("result") != 0) {
                        if (json.has("pending_received_requests")) {
                            // Missing counters are written as 0, so values from an earlier reply
                            // are not kept: pending_received_requests falls back to 0 and
                            // total_credits to "0".
                            saveIntPref(context, "pending_received_requests", json.getInt("pending_received_requests"));
                        } else {
                            saveIntPref(context, "pending_received_requests", 0);
                        }

                        if (json.has("total_credits")) {
                            setStringPref(context, "total_credits", json.getString("total_credits"));
                        } else {
                            setStringPref(context, "total_credits", "0");
                        }

                        // categories is stored as its raw JSON text and left unchanged when the
                        // reply omits it.
                        if (json.has("categories")) {
                            setStringPref(context, "categories", json.getString("categories"));
                        }

                        // Tells this app's own menu to reload the counters just stored.
                        Intent intent = new Intent("ralvilin.menu.refresh");
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                        // Cleared after the broadcast, so the finished task no longer refers to
                        // the context.
                        context = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null body, from any network or HTTP failure, falls back to scheduleRetry,
                // which allows at most three retries.
                scheduleRetry(context, firstLaunch);
            }

        }
    }
}
