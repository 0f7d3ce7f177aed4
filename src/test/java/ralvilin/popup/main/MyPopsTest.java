/*
 * Robolectric tests for the user's own pops: the list with review counts, the review screen with
 * its stars and photos, and the rule that a complete profile is needed before adding a pop. Data
 * is set up on the test server through call(): newPop creates pops, and review runs a full
 * booking, acceptance and review cycle with a new customer. Screens opened by a tap are then
 * launched from the intent that started() waits for.
 */
package ralvilin.popup.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.account.ProfileEditActivity;
import ralvilin.popup.function.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyPopsTest extends PopupTestCase {

    /**
     * Each pop is placed in category 2 at a fixed point; the owner and the name are the only
     * things that vary.
     */
    static String newPop(String owner, String name) throws Exception {
        return new JSONObject(call(owner, "CreateService", "serviceName", name, "categoryID", "2",
                "lat", "25.03", "lng", "121.56")).getString("id");
    }

    /** A customer books the pop, the owner accepts and asks for a review, the customer writes it; the customer. */
    static String review(String owner, String pop, String rate, String comment) throws Exception {
        // Every call asks otherUser for a "Rita", so each review comes from a separate customer's
        // request.
        String customer = otherUser("Rita")[0];
        String request = new JSONObject(call(customer, "RequestSend", "serviceID", pop)).getString("requestID");
        call(owner, "RequestResponse", "requestID", request, "response", "accept");
        call(owner, "RequestReview", "requestID", request);
        call(customer, "PostReview", "requestID", request, "rate", rate, "comment", comment);
        return customer;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the next activity the app starts. */
    static Intent started() {
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable; a found intent is taken from the queue, so it is not found
        // again.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void listShowsMyPopsWithTheirReviews() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        String tutor = newPop(me, "Maths tutor");
        newPop(me, "Home cooking");
        // A pop of another user that must not appear in this list.
        newPop(otherUser("Olga")[0], "Not mine");
        review(me, tutor, "4", "Patient and clear");

        MyPopsActivity pops = launch(new Intent(app, MyPopsActivity.class));
        ListView list = pops.findViewById(R.id.myPopsListView);
        // Exactly two rows: both of the user's pops and not Olga's.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Maths tutor", text(list.getChildAt(0), R.id.serviceNameTextView));
        assertEquals("1", text(list.getChildAt(0), R.id.totalReviewsTextView));
        assertEquals("Home cooking", text(list.getChildAt(1), R.id.serviceNameTextView));
        assertEquals("0", text(list.getChildAt(1), R.id.totalReviewsTextView));
        View caption = ((ViewGroup) list.getChildAt(0).findViewById(R.id.mypopsReviewBtn)).getChildAt(1);
        // The caption, the button's second child, must have height and end inside the row, so the
        // word "Reviews" is not clipped.
        assertTrue(caption.getHeight() > 0 && caption.getBottom() <= list.getChildAt(0).getHeight()); // "Reviews" shows

        list.getChildAt(0).findViewById(R.id.mypopsReviewBtn).performClick();
        MyPopsReview reviews = launch(started());
        ListView reviewList = reviews.findViewById(R.id.myPopsReviewListView);
        waitFor(() -> reviewList.getChildCount() == 1);
        assertEquals("Maths tutor", text(reviews.getWindow().getDecorView(), R.id.title_bar_title));
        View row = reviewList.getChildAt(0);
        assertEquals("Rita Other", text(row, R.id.userName));
        assertEquals("Patient and clear", text(row, R.id.userComment));
        LinearLayout stars = row.findViewById(R.id.rateLayout);
        // Rate 4 leaves star index 3 fully opaque and dims index 4 to AppSession.defaultAlpha.
        assertEquals(1f, stars.getChildAt(3).getAlpha(), 0);
        assertEquals(AppSession.defaultAlpha, stars.getChildAt(4).getAlpha(), 0);
        assertEquals(View.GONE, reviews.findViewById(R.id.no_reviews).getVisibility());

        list.getChildAt(1).findViewById(R.id.mypopsReviewBtn).performClick();
        MyPopsReview none = launch(started());
        // A pop without reviews shows the no-reviews view once loading is done.
        waitFor(() -> none.findViewById(R.id.no_reviews).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aReviewRowScrolledToAReviewerWithoutAPhotoShowsNone() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        String tutor = newPop(me, "Maths tutor");
        // Twelve reviews with no photo, and then one newest review whose reviewer has a photo;
        // only that one is listed first and shows a picture.
        for (int i = 0; i < 12; i++) review(me, tutor, "4", "Patient");
        uploadPhoto(review(me, tutor, "5", "Clear")); // the newest, listed first

        MyPopsReview reviews = launch(new Intent(app, MyPopsReview.class).putExtra("id", tutor).putExtra("serviceName", "Maths tutor"));
        ListView list = reviews.findViewById(R.id.myPopsReviewListView);
        // The test waits until the first row has shown its photo, so a recycled row would still
        // carry a bitmap unless the adapter clears it.
        waitFor(() -> list.getChildCount() > 0 && showsBitmap(list.getChildAt(0).findViewById(R.id.userImageView), 24));
        View row = list.getChildAt(0);
        // Scrolling by a full page makes the list reuse the same row view for an older review.
        list.scrollListBy(list.getHeight());
        assertEquals(row.getParent(), list); // the row now shows a later review
        assertEquals("Patient", text(row, R.id.userComment));
        // The reused row must drop the previous reviewer's photo and show no drawable.
        assertNull(((ImageView) row.findViewById(R.id.userImageView)).getDrawable());
    }

    @Test
    public void addingAPopNeedsACompleteProfile() throws Exception {
        signInApp("Mia", "Pop");
        MyPopsActivity pops = launch(new Intent(app, MyPopsActivity.class));
        View add = pops.findViewById(R.id.title_bar_right_btn);

        // the server's profile lacks phone, gender and age: after loading it, the app offers the editor
        add.performClick();
        // The profile check runs after the profile is loaded, so the dialog appears asynchronously
        // and must be waited for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Please_fill_in_all_items_in_the_profile_in_order_to_add_pop),
                shadowOf(dialog).getMessage().toString());
        // The positive button leads to the profile editor.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ProfileEditActivity.class.getName(), started().getComponent().getClassName());

        // completed elsewhere: the add button loads the profile first, then opens the form 
        call(AppSession.getInstance(app).uuid, "EditUserProfile", "phone", "0912345678", "gender", "f", "age", "30");
        // The local profile is still incomplete, so the tap loads it from the server first.
        add.performClick();
        // Nothing is started at once; AddPopActivity follows only after the load, and the loaded
        // phone is stored in prefs.
        assertNull(nextStarted());
        assertEquals(AddPopActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("0912345678", AppSession.getStringPref(app, "userPhone", null));

        // now complete on the device: the form opens at once
        add.performClick();
        // The stored profile is now complete, so the form starts without waiting for a load.
        assertEquals(AddPopActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
