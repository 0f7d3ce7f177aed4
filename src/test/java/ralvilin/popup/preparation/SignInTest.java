/*
 * Checks SignInActivity against the test server. signIn() builds the activity and fills both
 * fields, and each test then submits with the title button or the keyboard's DONE. A successful
 * sign-in saves the server's user data into AppSession and opens the guide. A wrong password or an
 * unreachable server shows an alert and leaves the user signed out.
 */
package ralvilin.popup.preparation;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TitleBarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends PopupTestCase {

    private SignInActivity signIn(String email, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        return activity;
    }

    @Test
    public void signInStoresTheUserAndOpensHome() throws Exception {
        // The account is stored with the digest RegisterTest expects for "123456", so signing in
        // with that plain password must match.
        String userid = new JSONObject(call("ben-phone", "SignUp", "email", "ben@example.com",
                "password", "e14fcd72fc01736928c70c08a0328de5", "firstName", "Ben", "lastName", "Wu")).getString("userid");
        // The photo uploaded by the same device is the profile image the session must hold after
        // sign-in.
        String imageURL = uploadPhoto("ben-phone");

        SignInActivity activity = signIn("ben@example.com", "123456");
        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = nextStarted()) != null);
        // A successful sign-in opens the guide, the same screen the sign-up path reaches.
        assertEquals(HowItWorksActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(AppSession.isLoggedIn(app));
        assertEquals(userid, AppSession.getStringPref(app, "userid", ""));
        assertEquals("Ben", AppSession.getUserFirstName(app));
        assertEquals("Wu", AppSession.getUserLastName(app));
        assertEquals("Ben Wu", AppSession.getUserName(app));
        assertEquals("ben@example.com", AppSession.getUserEmail(app));
        assertEquals(imageURL, AppSession.getUserProfileImageUrl(app));
    }

    @Test
    public void aWrongPasswordShowsTheServersAlert() throws Exception {
        call("cai-phone", "SignUp", "email", "cai@example.com", "password", "e14fcd72fc01736928c70c08a0328de5");
        // 654321 does not give the stored digest, so the server refuses the sign-in.
        SignInActivity activity = signIn("cai@example.com", "654321");
        ((EditText) activity.findViewById(R.id.password_edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Wrong email or password.", shadowOf(alert).getMessage().toString());
        // No screen starts, and the session stays signed out.
        assertNull(nextStarted());
        assertFalse(AppSession.isLoggedIn(app));
    }

    @Test
    public void anUnreachableServerShowsNetworkConnectionFail() throws Exception {
        // Points the app at port 1 on the local host, where the test expects no server to answer,
        // so the request fails without a reply.
        AppSession.setStringPref(app, "DYNAMIC_URL", "http://127.0.0.1:1");
        SignInActivity activity = signIn("dee@example.com", "123456");
        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A connection failure shows the app's own message rather than a server one.
        assertEquals("Network connection fail.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(AppSession.isLoggedIn(app));
    }
}
