/*
 * Checks the Facebook login screen end to end: each test reaches it from the sign-in or register
 * screen, or builds it directly, after setting or clearing the account LoginManager answers with.
 * It then reads what the screen left behind. A successful login must land on the how-it-works
 * screen and fill both AppSession and the server's profile. A missing account, or a logout before
 * the profile arrives, must instead show an alert whose button closes the screen. The @After hook
 * clears the account and logs out so no test's login carries into the next.
 */
package ralvilin.popup.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.preparation.HowItWorksActivity;
import ralvilin.popup.preparation.RegisterActivity;
import ralvilin.popup.preparation.SignInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookLoginTest extends PopupTestCase {

    @After
    public void clearAccount() {
        // Passing nulls removes the account a test set, so the next test starts with none.
        LoginManager.setTestAccount(null, null, null);
        LoginManager.getInstance().logOut();
    }

    /** Taps the Facebook button of the sign-in or register screen and opens what it starts. */
    private FacebookLogin fromButtonOf(Class<? extends Activity> screen) throws Exception {
        // setup() takes the screen through create, start and resume before the click, so the
        // button exists with its listener attached.
        Robolectric.buildActivity(screen).setup().get().findViewById(R.id.fb_button).performClick();
        // The click only records the intent it starts; launching that intent is what creates the
        // FacebookLogin activity under test.
        return launch(nextStarted());
    }

    @Test
    public void aFacebookAccountLogsInAndOpensHome() throws Exception {
        LoginManager.setTestAccount("fb-100", "Jo Chan", "jo@example.com");
        FacebookLogin login = fromButtonOf(SignInActivity.class);
        // A one-slot array lets the polling lambda keep the intent it found, since a lambda can
        // only write into an effectively final holder.
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = nextStarted()) != null);
        assertEquals(HowItWorksActivity.class.getName(), home[0].getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(AppSession.isLoggedIn(app));
        assertEquals("jo@example.com", AppSession.getUserEmail(app));
        assertEquals("Jo Chan", AppSession.getUserName(app));
        // The image URL is built from the account id, here fb-100, with a fixed 400 by 400 size.
        assertEquals("https://graph.facebook.com/fb-100/picture?width=400&height=400", AppSession.getUserProfileImageUrl(app));
        assertFalse(AppSession.getStringPref(app, "AccessToken", "").isEmpty());
        assertFalse(AppSession.getStringPref(app, "userid", "").isEmpty());
        // The server's profile for the session uuid must carry the email, showing the login
        // reached the server as well as AppSession.
        assertTrue(call(AppSession.getInstance(app).uuid, "UserProfile").contains("\"email\":\"jo@example.com\""));
    }

    @Test
    public void withoutAnAccountTheLoginIsCanceledAndCloses() throws Exception {
        FacebookLogin login = fromButtonOf(RegisterActivity.class);
        // With no account set, the login ends in cancellation, which shows as an alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Canceled", shadowOf(alert).getMessage().toString());
        // Pressing the positive button must close the screen; idling the main looper runs the
        // posted work so isFinishing is true.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertFalse(AppSession.isLoggedIn(app));
        // Nothing else is started, so the user stays on the register screen.
        assertNull(nextStarted());
    }

    @Test
    public void aFailedProfileRequestShowsLoginFailedAndCloses() throws Exception {
        LoginManager.setTestAccount("fb-200", "Kim Wu", "kim@example.com");
        // create() only, not setup(), so the test controls each main-looper step that follows.
        FacebookLogin login = Robolectric.buildActivity(FacebookLogin.class).create().get();
        // Runs exactly one queued main-thread task while the account is set; everything queued
        // after it meets a logged-out LoginManager, which must end in the Login Failed alert.
        shadowOf(Looper.getMainLooper()).runOneTask();
        LoginManager.getInstance().logOut();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login Failed", shadowOf(alert).getTitle().toString());
        // The failure alert is closed with its neutral button, unlike the cancel alert's positive
        // one.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertFalse(AppSession.isLoggedIn(app));
    }
}
