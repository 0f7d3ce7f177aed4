/*
 * Drives the profile edit form: openForm signs in, seeds AppSession with email, phone, gender and
 * age, and builds the form, which must show those values. The gender code f shows as Female.
 * Changes are sent either through the title bar's right button or the submit button. The tests
 * then wait until AppSession reflects them and also read the server's UserProfile. A refused save
 * and an unreachable server must each show an alert and leave AppSession unchanged.
 */
package ralvilin.popup.account;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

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
import static org.robolectric.Shadows.shadowOf;

public class ProfileEditFormTest extends PopupTestCase {

    /**
     * AppSession is filled before the activity is built, because the fields are checked as soon as
     * setup returns.
     */
    private ProfileEditFormActivity openForm() throws Exception {
        signInApp("Fay", "Ho");
        AppSession.setUserEmail(app, "fay@example.com");
        AppSession.setUserPhone(app, "0922000222");
        // Gender is stored as a one-letter code; f here must display as Female, and picking the
        // first list item later stores m.
        AppSession.setUserGender(app, "f");
        AppSession.setUserAge(app, "28");
        return Robolectric.buildActivity(ProfileEditFormActivity.class).setup().get();
    }

    private static TextView field(ProfileEditFormActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void theFormSavesThroughSaveAndSubmitAndTheStoredProfileFollows() throws Exception {
        ProfileEditFormActivity activity = openForm();
        assertEquals("fay@example.com", field(activity, R.id.email_edit_text).getText().toString());
        assertEquals("Fay", field(activity, R.id.first_name_edit_text).getText().toString());
        assertEquals("Ho", field(activity, R.id.last_name_edit_text).getText().toString());
        assertEquals("0922000222", field(activity, R.id.mobile_edit_text).getText().toString());
        assertEquals("28", field(activity, R.id.age_edit_text).getText().toString());
        assertEquals("Female", field(activity, R.id.gender_text_view).getText().toString());

        field(activity, R.id.gender_text_view).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView1)).performItemClick(null, 0, 0);
        assertEquals("Male", field(activity, R.id.gender_text_view).getText().toString());
        field(activity, R.id.first_name_edit_text).setText("Faye");
        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        // Saving is asynchronous, so the test polls until AppSession holds the new gender before
        // checking the rest.
        waitFor(() -> AppSession.getUserGender(app).equals("m"));
        assertEquals("Faye", AppSession.getUserFirstName(app));
        // The server copy must match too: gender m and the changed first name.
        JSONObject profile = new JSONObject(call(AppSession.getInstance(app).uuid, "UserProfile"));
        assertEquals("m", profile.getString("gender"));
        assertEquals("Faye", profile.getString("firstName"));

        field(activity, R.id.age_edit_text).setText("29");
        activity.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> AppSession.getUserAge(app).equals("29"));
        // The form sends the age as the text 29, but the server profile holds it as a number, so
        // getInt is used.
        assertEquals(29, new JSONObject(call(AppSession.getInstance(app).uuid, "UserProfile")).getInt("age"));
    }

    @Test
    public void aRefusedSaveAlertsAndKeepsTheStoredProfile() throws Exception {
        call("gus-phone", "SignUp", "email", "gus@example.com", "password", "x");
        ProfileEditFormActivity activity = openForm();
        field(activity, R.id.email_edit_text).setText("gus@example.com");
        activity.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This email is already registered.", shadowOf(alert).getMessage().toString());
        // The stored email keeps its old value, so a refused save writes nothing to AppSession.
        assertEquals("fay@example.com", AppSession.getUserEmail(app));
    }

    @Test
    public void anUnreachableServerShowsNetworkConnectionFailAndKeepsTheStoredProfile() throws Exception {
        ProfileEditFormActivity activity = openForm();
        // Points DYNAMIC_URL at a local address nothing answers on, so the save fails at the
        // network.
        AppSession.setStringPref(app, "DYNAMIC_URL", "http://127.0.0.1:1");
        field(activity, R.id.first_name_edit_text).setText("Faye");
        ((TitleBarView) activity.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network connection fail.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first name keeps its seeded value because the failed save must not be written
        // locally.
        assertEquals("Fay", AppSession.getUserFirstName(app));
    }
}
