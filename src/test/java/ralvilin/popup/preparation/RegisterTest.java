/*
 * Tests the two-step sign-up. RegisterActivity collects email, mobile and password, shows its
 * submit button only when all three are filled and the password has at least six characters, and
 * passes a digest of the password to ProfileActivity. ProfileActivity takes names and a photo from
 * the camera or the gallery, signs up on the test server, saves the session and opens the guide.
 * galleryPhoto and pickPhoto are public and static so other tests can feed a photo through the
 * same dialog and result path.
 */
package ralvilin.popup.preparation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TitleBarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends PopupTestCase {

    /** A small PNG the content resolver serves under a gallery-like content Uri, as a picker returns it. */
    public static Uri galleryPhoto(Context app) {
        // A 40x30 bitmap encoded as PNG; the nanoTime in the Uri gives each call its own
        // registration, so two photos in one test never share a stream.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    /**
     * Taps the photo view and picks the camera (its 20 px picture comes back in the "data" extra) or the
     * library (a 40 px photo comes back as a content Uri) in the dialog; returns the bitmap then shown.
     */
    public static Bitmap pickPhoto(Activity activity, Context app, boolean camera) {
        activity.findViewById(R.id.profileImage).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.ListView1);
        // Item 0 of the dialog's list is the camera and item 1 is the library.
        choices.performItemClick(null, camera ? 0 : 1, 0);
        Intent picker = shadowOf((Application) app).getNextStartedActivity();
        Intent result = new Intent();
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.getAction());
            result.putExtra("data", Bitmap.createBitmap(20, 15, Bitmap.Config.ARGB_8888));
        } else {
            // The library pick is wrapped in a chooser, with the GET_CONTENT intent held in its
            // EXTRA_INTENT.
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            result.setData(galleryPhoto(app));
        }
        // receiveResult hands the result to the activity as though the picker had returned
        // RESULT_OK.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // The width of the shown bitmap, 20 for the camera and 40 for the library, tells callers
        // which source it came from.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profileImageView)).getDrawable()).getBitmap();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void credentialsOpenTheProfileStepWithTheMd5() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View submit = ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton();
        // Submit starts INVISIBLE, so it keeps its place in the title bar while hidden.
        assertEquals(View.INVISIBLE, submit.getVisibility());
        type(activity, R.id.email_edit_text, "ann@example.com");
        type(activity, R.id.mobile_edit_text, "0912345678");
        // Five characters keep the button hidden; the sixth, typed next, shows it.
        type(activity, R.id.password_edit_text, "12345");
        assertEquals(View.INVISIBLE, submit.getVisibility());
        type(activity, R.id.password_edit_text, "123456");
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ann@example.com", profile.getStringExtra("email"));
        assertEquals("0912345678", profile.getStringExtra("mobile"));
        // The profile step gets a hex digest instead of the typed 123456; SignInTest stores the
        // same digest on the server for the same password.
        assertEquals("e14fcd72fc01736928c70c08a0328de5", profile.getStringExtra("password"));
    }

    @Test
    public void keyboardDoneOnAnIncompleteFormAlertsAndStays() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.password_edit_text);
        type(activity, R.id.email_edit_text, "ann@example.com");
        type(activity, R.id.mobile_edit_text, "0912345678");
        password.setText("12345");
        // IME DONE runs the same checks as submit; with all fields filled, the short password is
        // what gets reported.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Your password must be at least 6 characters.", alertMessage());
        type(activity, R.id.mobile_edit_text, "");
        password.setText("123456");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Once the password is long enough, the emptied mobile field gives the fill-in message,
        // and neither failure starts the profile step.
        assertEquals("Please fill in all the fields.", alertMessage());
        assertNull(nextStarted());
    }

    private ProfileActivity profileStep(String email) {
        // Builds the profile step directly, with the extras the register step would pass.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("email", email)
                .putExtra("mobile", "0912345678").putExtra("password", "e14fcd72fc01736928c70c08a0328de5");
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    @Test
    public void profileStepSignsUpWithThePhotoAndLandsOnTheGuide() throws Exception {
        ProfileActivity activity = profileStep("zoe@example.com");
        // Camera first: its 20 px bitmap shows and the placeholder background hides. The library
        // pick then replaces it with the 40 px photo.
        assertEquals(20, pickPhoto(activity, app, true).getWidth());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profileImageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.profileImageViewBg).getVisibility());
        assertEquals(40, pickPhoto(activity, app, false).getWidth());
        // The padded first name comes back trimmed in the session's "Zoe Lin".
        type(activity, R.id.first_name_edit_text, " Zoe ");
        type(activity, R.id.last_name_edit_text, "Lin");
        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(HowItWorksActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(AppSession.isLoggedIn(app));
        assertEquals("Zoe Lin", AppSession.getUserName(app));
        assertEquals("zoe@example.com", AppSession.getUserEmail(app));
        assertEquals("0912345678", AppSession.getUserPhone(app));
        // The uploaded photo's URL lies under the test server's /images/ path.
        assertTrue(AppSession.getUserProfileImageUrl(app).startsWith(server.url() + "/images/"));
        // Logging in from a separate probe device gets the server's userid, which must match the
        // one the app saved.
        String login = call("probe", "Login", "email", "zoe@example.com", "password", "e14fcd72fc01736928c70c08a0328de5");
        assertEquals(new JSONArray(login).getJSONObject(0).getString("userid"), AppSession.getStringPref(app, "userid", ""));
    }

    @Test
    public void chineseNamesReachTheServerIntact() throws Exception {
        ProfileActivity activity = profileStep("mei@example.com");
        // Non-ASCII names must survive the request encoding; the stored profile is read back with
        // the app's uuid.
        type(activity, R.id.first_name_edit_text, "美玲");
        type(activity, R.id.last_name_edit_text, "陳");
        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        waitFor(() -> AppSession.isLoggedIn(app));
        JSONObject profile = new JSONObject(call(AppSession.getInstance(app).uuid, "UserProfile"));
        assertEquals("美玲 陳", profile.getString("firstName") + " " + profile.getString("lastName"));
    }

    @Test
    public void aTakenEmailShowsTheServersAlertAndStaysOnTheForm() throws Exception {
        // Another device registers this email first, so the server rejects the second sign-up.
        call("other-device", "SignUp", "email", "taken@example.com", "password", "x");
        ProfileActivity activity = profileStep("taken@example.com");
        EditText lastName = activity.findViewById(R.id.last_name_edit_text);
        lastName.setText("Lin");
        // DONE on the last name submits, just as the title button does.
        lastName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The alert shows the server's own message text, and the form stays open and signed out.
        assertEquals("This email is already registered.", alertMessage());
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());
        assertFalse(AppSession.isLoggedIn(app));
    }
}
