/*
 * Covers the settings screen: the version string, the language buttons and sign-out. Picking a
 * language stores it under languageSettings and relaunches the start screen with
 * FLAG_ACTIVITY_CLEAR_TOP, after which texts appear in that language. The highlighted button is
 * the one whose background equals the title bar colour. Sign-out must clear the session, credits,
 * Facebook token and database, then start the start screen with its register and sign-in buttons.
 * The default Locale is saved when the test object is made and restored after each test, since a
 * language switch may change it for the whole JVM.
 */
package ralvilin.popup.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.preparation.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends PopupTestCase {

    /**
     * Captured per test instance, before any language switch, so restore puts back the JVM's
     * default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        LoginManager.getInstance().logOut();
    }

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean highlighted(View button) {
        // The background must be a ColorDrawable or the cast throws; a match with
        // popup_title_bar_bg marks the chosen language.
        return ((ColorDrawable) button.getBackground()).getColor() == button.getResources().getColor(R.color.popup_title_bar_bg);
    }

    /** Taps a language button and follows the relaunch to the start screen. */
    private MainActivity choose(int button) throws Exception {
        openSettings().findViewById(button).performClick();
        // The click must start the start screen; launching that intent gives a fresh MainActivity
        // that shows the new language.
        Intent relaunch = nextStarted();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The CLEAR_TOP bit must be set, so the relaunch drops the screens above the start screen.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return launch(relaunch);
    }

    @Test
    public void settingsShowTheVersionAndSwitchTheLanguage() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("1.0", text(settings, R.id.app_version_string));
        // With no languageSettings stored, the English button is the highlighted one.
        assertTrue(highlighted(settings.findViewById(R.id.language_eng)));
        assertFalse(highlighted(settings.findViewById(R.id.language_tw)));

        MainActivity start = choose(R.id.language_tw);
        assertEquals("zh_TW", AppSession.getStringPref(app, "languageSettings", null));
        assertEquals("註冊", text(start, R.id.register_btn));
        assertEquals("登入", text(start, R.id.sign_in_btn));
        settings = openSettings();
        assertTrue(highlighted(settings.findViewById(R.id.language_tw)));
        assertEquals("設定", text(settings, R.id.title_bar_title));

        // Choosing the language already in use still relaunches and keeps the Chinese texts.
        assertEquals("註冊", text(choose(R.id.language_tw), R.id.register_btn));
        assertEquals("Register", text(choose(R.id.language_eng), R.id.register_btn));
        assertEquals("en", AppSession.getStringPref(app, "languageSettings", null));
        assertEquals("Settings", text(openSettings(), R.id.title_bar_title));
    }

    @Test
    public void signOutClearsTheUserAndTheStartScreenOffersRegisterAndSignIn() throws Exception {
        signInApp("Hal", "Ma");
        AppSession.setUserEmail(app, "hal@example.com");
        AppSession.setStringPref(app, "total_credits", "5");
        // Sets a Facebook token so the test can check that sign-out clears it as well.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-1", Collections.<String>emptyList()));
        // Creates the app database file so the test can check that sign-out deletes it.
        app.openOrCreateDatabase(AppSession.databaseName, 0, null).close();
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.sign_out_btn).performClick();
        assertFalse(AppSession.isLoggedIn(app));
        assertEquals("", AppSession.getStringPref(app, "userid", null));
        assertEquals("", AppSession.getUserEmail(app));
        // Credits reset to the string 0 rather than to empty, unlike userid and email.
        assertEquals("0", AppSession.getStringPref(app, "total_credits", null));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(app.getDatabasePath(AppSession.databaseName).exists());

        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        MainActivity start = launch(started[0]);
        assertFalse(start.isFinishing());
        assertEquals(View.VISIBLE, start.findViewById(R.id.register_btn).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.sign_in_btn).getVisibility());
        // The server answers the old uuid with a sign-in prompt, showing the device was signed out
        // there too.
        assertTrue(call(AppSession.getInstance(app).uuid, "UserProfile").contains("Please sign in first."));
    }
}
