/*
 * Checks the launch screen, the preparation package's MainActivity. A new user sees a background
 * video and the Register and Sign In buttons, each of which opens its own screen. A user who is
 * logged in and has seen the guide is forwarded to the main package's MainActivity, with the
 * launch link passed in nextPageURL, and the launch screen finishes. The second test then launches
 * that home screen and checks that the link leads on to the chat list.
 */
package ralvilin.popup.preparation;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends PopupTestCase {

    @Test
    public void newUserSeesRegisterAndSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.bgVideoView));
        // The video plays from the raw resource through an android.resource Uri built with the
        // package name.
        assertEquals("android.resource://ralvilin.popup/" + R.raw.background_video, video.getVideoURIString());
        // START shows that playback was begun.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        View register = activity.findViewById(R.id.register_btn);
        View signIn = activity.findViewById(R.id.sign_in_btn);
        assertEquals("Register", ((TextView) register).getText().toString());
        assertEquals("Sign In", ((TextView) signIn).getText().toString());
        register.performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
        signIn.performClick();
        assertEquals(SignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInUserGoesToHomeWithTheLaunchLink() throws Exception {
        // With both prefs set, the launch screen skips sign-in and the guide and goes straight
        // home.
        AppSession.setBoolPref(app, "LogedIn", true);
        AppSession.setBoolPref(app, "howItWorksHasShow", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("popup://messages"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent home = nextStarted();
        assertEquals(ralvilin.popup.main.MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("popup://messages", home.getStringExtra("nextPageURL"));
        assertTrue(activity.isFinishing());
        // Only one activity was started: nothing is left once the home intent has been taken.
        assertNull(nextStarted());
        launch(home);
        assertEquals(ralvilin.popup.push.ChatList.class.getName(), nextStarted().getComponent().getClassName());
    }
}
