/*
 * Checks the read-only profile screen. openProfile builds it and waits until the loading layout is
 * hidden, which marks the server's profile as loaded. The first test seeds the profile on the
 * server through EditUserProfile and checks each shown field. It then uploads a camera photo and a
 * gallery photo and follows the title bar to the edit form. The second test checks the dashes
 * shown for missing details.
 */
package ralvilin.popup.account;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TitleBarView;
import ralvilin.popup.preparation.RegisterTest;

import static org.junit.Assert.assertEquals;

public class ProfileEditTest extends PopupTestCase {

    private static String text(ProfileEditActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ProfileEditActivity openProfile() {
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // The profile is fetched after setup, so the fields only hold server data once
        // loading_layout is no longer VISIBLE.
        waitFor(() -> activity.findViewById(R.id.loading_layout).getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    @Test
    public void myProfileShowsTheServersProfileAndUploadsANewPhoto() throws Exception {
        signInApp("Dana", "Lee");
        String uuid = AppSession.getInstance(app).uuid;
        // The details go to the server, not AppSession, so the screen can only show them by
        // fetching them.
        call(uuid, "EditUserProfile", "email", "dana@example.com", "gender", "f", "age", "31", "phone", "0911000111");
        ProfileEditActivity activity = openProfile();
        assertEquals("dana@example.com", text(activity, R.id.email_text_view));
        assertEquals("Female", text(activity, R.id.gender_text_view));
        assertEquals("Dana Lee", text(activity, R.id.profile_name));
        assertEquals("0911000111", text(activity, R.id.mobile_text_view));
        assertEquals("31", text(activity, R.id.age_text_view));

        // true takes the camera path of RegisterTest.pickPhoto and false the gallery path; the
        // returned bitmap is 20 wide from the camera and 40 from the gallery.
        for (boolean camera : new boolean[]{true, false}) {
            String before = AppSession.getUserProfileImageUrl(app);
            assertEquals(camera ? 20 : 40, RegisterTest.pickPhoto(activity, app, camera).getWidth());
            // The upload finishes asynchronously; a changed URL in AppSession marks it done, and
            // that URL must equal the server's imageURL1.
            waitFor(() -> !AppSession.getUserProfileImageUrl(app).equals(before));
            String stored = new JSONObject(call(uuid, "UserProfile")).getString("imageURL1");
            assertEquals(stored, AppSession.getUserProfileImageUrl(app));
        }

        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        assertEquals(ProfileEditFormActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void missingDetailsShowAsDashesAndMaleAsItsWord() throws Exception {
        signInApp("Eli", "Ng");
        ProfileEditActivity activity = openProfile();
        assertEquals("-", text(activity, R.id.gender_text_view));
        assertEquals("-", text(activity, R.id.mobile_text_view));
        assertEquals("-", text(activity, R.id.age_text_view));
        call(AppSession.getInstance(app).uuid, "EditUserProfile", "gender", "m");
        // A fresh screen is opened because the first one loaded its profile before the server's
        // gender changed.
        assertEquals("Male", text(openProfile(), R.id.gender_text_view));
    }
}
