/*
 * Exercises the requests screen against the test server. request() books a pop and moves the
 * booking through the server's RequestResponse, RequestReview and PostReview calls. open()
 * launches the screen and caches its list, row() polls until a given name sits at a given
 * position, and assertRow() checks a row's status text, cover colour and action. The tests build
 * requests in both directions, then tap tabs and rows through act() and check the list, the chat
 * that opens, the success banner, the review box and what the server stores. screen and list are
 * set only by open, so row and tab depend on open being called first.
 */
package ralvilin.popup.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ChatDatabase;
import ralvilin.popup.push.ChatDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ralvilin.popup.main.MyPopsTest.newPop;
import static ralvilin.popup.main.MyPopsTest.started;
import static ralvilin.popup.main.MyPopsTest.text;

public class PopsRequestsTest extends PopupTestCase {

    /**
     * Set by open(); row() and tab() read these fields, so both are null until a test opens the
     * screen.
     */
    private PopsRequestsActivity screen;
    private ListView list;

    /** The customer books the pop; the owner then takes it `steps` statuses on. The request's id. */
    static String request(String customer, String pop, String owner, int steps) throws Exception {
        // RequestSend answers with a JSON object whose requestID names the new request, and every
        // later step uses that id.
        String id = new JSONObject(call(customer, "RequestSend", "serviceID", pop)).getString("requestID");
        // The steps build on each other. With steps 3, the request has been accepted, the owner
        // has asked for a review, and the customer has posted a rate-5 review.
        if (steps > 0) call(owner, "RequestResponse", "requestID", id, "response", "accept");
        if (steps > 1) call(owner, "RequestReview", "requestID", id);
        if (steps > 2) call(customer, "PostReview", "requestID", id, "rate", "5", "comment", "Great");
        return id;
    }

    void open(Intent intent) throws Exception {
        screen = launch(intent);
        list = screen.findViewById(R.id.popsRequestsListView);
    }

    View row(int position, String name) {
        // Rows load asynchronously, so the wait checks the user name as well as the child count;
        // otherwise, just after a tab switch, the previous tab's rows could satisfy it.
        waitFor(() -> list.getChildCount() > position
                && text(list.getChildAt(position), R.id.popRequestsUserName).equals(name));
        return list.getChildAt(position);
    }

    String tab(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The row's text and colour for its status, and the action its cover slides open to, if any. */
    void assertRow(View row, int status, int colour, int action) {
        assertEquals(app.getString(status), text(row, R.id.popRequestsStatus));
        View cover = row.findViewById(R.id.popRequestsCover);
        // The cover's background must be a ColorDrawable or the cast fails; app.getColor turns the
        // colour resource into the same int for comparison.
        assertEquals(app.getColor(colour), ((ColorDrawable) cover.getBackground()).getColor());
        // An action of 0 means the row offers nothing, so its cover must have no click listener;
        // any other value is the string the label behind the cover shows.
        assertEquals(action != 0, cover.hasOnClickListeners());
        if (action != 0) assertEquals(app.getString(action), text(row, R.id.popRequestsYesLabel));
    }

    /** Slides the row's cover open and taps the action behind it. */
    static void act(View row) {
        row.findViewById(R.id.popRequestsCover).performClick();
        row.findViewById(R.id.selectionLayout).performClick();
    }

    @Test
    public void eachTabShowsItsRequestsByStatusWithCounts() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        open(new Intent(app, PopsRequestsActivity.class));
        // An empty Received tab shows the no-item text, and its label has no count.
        waitFor(() -> screen.findViewById(R.id.noItemTextView).getVisibility() == View.VISIBLE);
        assertEquals("Received", tab(R.id.receivedTab));

        String yoga = newPop(me, "Yoga class");
        String[] customers = {"Bea", "Cid", "Dan", "Eve"}, owners = {"Fay", "Gus", "Hal", "Ivy"};
        // For each index i, customer i books Mia's yoga pop and Mia books owner i's new pop, both
        // moved on i steps. Each tab thus gets one request at every status from 0 to 3.
        for (int steps = 0; steps < 4; steps++) {
            String customer = otherUser(customers[steps])[0];
            // Only Eve, the step-3 customer, gets a photo, so row 0 of Received has a picture and
            // Ivy's row in Sent has none.
            if (steps == 3) uploadPhoto(customer);
            request(customer, yoga, me, steps);
            String owner = otherUser(owners[steps])[0];
            request(me, newPop(owner, "Pop " + steps), owner, steps);
        }
        screen.findViewById(R.id.receivedTab).performClick();
        // Rows run from Eve's, the last made and furthest on, at position 0, to Bea's at position
        // 3.
        assertRow(row(0, "Eve Other"), R.string.has_reviewed_for, R.color.popup_requests_bg_gray, 0);
        assertRow(row(1, "Dan Other"), R.string.has_received_your_review_request_for, R.color.popup_requests_bg_gray, 0);
        assertRow(row(2, "Cid Other"), R.string.has_been_accepted_for, R.color.popup_requests_bg_yellow, R.string.Request_A_Review);
        assertRow(row(3, "Bea Other"), R.string.request_your_service_of, R.color.white, R.string.Accept_and_Reply);
        assertEquals("Yoga class", text(list.getChildAt(3), R.id.popRequestsServiceName));
        assertEquals(View.GONE, screen.findViewById(R.id.noItemTextView).getVisibility());
        // The bracketed count is not the row count: each tab has four rows, but both labels show
        // 1.
        assertEquals("Received (1)", tab(R.id.receivedTab));
        assertEquals("Sent (1)", tab(R.id.sentTab));
        ImageView picture = list.getChildAt(0).findViewById(R.id.popRequestsUserImageView);
        waitFor(() -> showsBitmap(picture, 24)); // Eve's; Ivy, whom the row shows next, has none

        screen.findViewById(R.id.sentTab).performClick();
        // The selected tab is marked by its text colour, green_color2.
        assertEquals(app.getColor(R.color.green_color2), ((TextView) screen.findViewById(R.id.sentTab)).getCurrentTextColor());
        assertRow(row(0, "Ivy Other"), R.string.received_your_review_of, R.color.popup_requests_bg_gray, 0);
        // picture still refers to the ImageView taken from row 0 of Received. Asserting it is now
        // empty checks that Ivy's row, drawn in that same view, does not keep Eve's photo.
        assertNull(picture.getDrawable());
        assertRow(row(1, "Hal Other"), R.string.request_your_review_of, R.color.popup_requests_bg_yellow, R.string.Review);
        assertRow(row(2, "Gus Other"), R.string.accepted_your_request_of, R.color.popup_requests_bg_gray, 0);
        assertRow(row(3, "Fay Other"), R.string.received_your_request_of, R.color.popup_requests_bg_gray, 0);
        assertEquals("Pop 0", text(list.getChildAt(3), R.id.popRequestsServiceName));
    }

    @Test
    public void acceptingOpensTheChatWithTheCustomer() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        String[] bea = otherUser("Bea");
        // bea[0] is the user passed to the server calls; bea[1] is the value the chat stores as
        // refID.
        request(bea[0], newPop(me, "Yoga class"), me, 0);
        open(new Intent(app, PopsRequestsActivity.class));
        act(row(0, "Bea Other"));

        Intent chat = started();
        assertEquals(ChatDetails.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries a ContentValues under chat_cv whose refID is Bea's second id and
        // whose refType is "0".
        ContentValues chatValues = chat.getParcelableExtra("chat_cv");
        assertEquals(bea[1], chatValues.getAsString("refID"));
        assertEquals("0", chatValues.getAsString("refType"));
        // Accepting also writes Bea's user row and a chat keyed by her refID and type "0" into the
        // local chat database named by AppSession.databaseName.
        ChatDatabase db = new ChatDatabase(app, AppSession.databaseName);
        assertEquals("Bea Other", ChatDatabase.getUser(db.getReadableDatabase(), bea[1]).getAsString("userName"));
        assertNotNull(ChatDatabase.getChatByRef(db.getReadableDatabase(), bea[1], "0"));
        waitFor(() -> text(list.getChildAt(0), R.id.popRequestsStatus).equals(app.getString(R.string.has_been_accepted_for)));

        // Launching the started intent checks that the conversation's title bar takes Bea's name
        // from that data.
        ChatDetails conversation = launch(chat);
        assertEquals("Bea Other", text(conversation.getWindow().getDecorView(), R.id.title_bar_title));
    }

    @Test
    public void askingForAReviewShowsSuccessAndMovesTheRowOn() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        // With steps 1, Cid's request has been accepted, so its action asks for a review.
        request(otherUser("Cid")[0], newPop(me, "Yoga class"), me, 1);
        open(new Intent(app, PopsRequestsActivity.class));
        act(row(0, "Cid Other"));

        // succeed_block may not be in the view tree until it is first shown, so the wait checks
        // for null before checking visibility.
        waitFor(() -> screen.findViewById(R.id.succeed_block) != null
                && screen.findViewById(R.id.succeed_block).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.Succeed), text(screen.getWindow().getDecorView(), R.id.succeed_text));
        waitFor(() -> text(list.getChildAt(0), R.id.popRequestsStatus).equals(app.getString(R.string.has_received_your_review_request_for)));
        // Tapping the banner dismisses it.
        screen.findViewById(R.id.succeed_block).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.succeed_block).getVisibility());
    }

    @Test
    public void aReviewNeedsStarsAndReachesThePopsReviews() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        String[] hal = otherUser("Hal");
        String pop = newPop(hal[0], "Bike repair");
        // With steps 2, Hal has accepted and asked for a review, so Mia's Sent row offers Review.
        request(me, pop, hal[0], 2);
        open(new Intent(app, PopsRequestsActivity.class));
        screen.findViewById(R.id.sentTab).performClick();
        act(row(0, "Hal Other"));
        View box = screen.findViewById(R.id.reviewBoxContainer);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Hal Other", text(box, R.id.reviewBoxUserName));
        assertEquals("Bike repair", text(box, R.id.reviewBoxServiceName));

        // a star chosen, then the box closed: reopened, it has none and asks for one
        LinearLayout stars = box.findViewById(R.id.reviewBoxReviewRate);
        // Child 3 is the fourth star. Tapping the box itself then closes it, and reopening clears
        // the rating, so a submit raises the please-rate alert.
        stars.getChildAt(3).performClick();
        box.performClick();
        assertEquals(View.GONE, box.getVisibility());
        act(row(0, "Hal Other"));
        box.findViewById(R.id.reviewBoxSubmitBtn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.Please_rate_the_pop), shadowOf(alert).getMessage().toString());
        // Dismissing the alert leaves the box open, ready for a new rating.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        stars.getChildAt(3).performClick();
        // Picking child 3 lights stars 0 to 3: four are on, the fifth is off, and the rate the
        // server stores is 4.
        for (int i = 0; i < 5; i++) {
            // Each star child is a RelativeLayout whose first child is the star image.
            ImageView star = (ImageView) ((RelativeLayout) stars.getChildAt(i)).getChildAt(0);
            assertEquals(i < 4 ? R.drawable.star_on : R.drawable.star_off, shadowOf(star.getDrawable()).getCreatedFromResId());
        }
        ((TextView) box.findViewById(R.id.reviewBoxReviewEditText)).setText("Fixed in an hour");
        box.findViewById(R.id.reviewBoxSubmitBtn).performClick();
        waitFor(() -> box.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.Review_Sent), text(screen.getWindow().getDecorView(), R.id.succeed_text));
        screen.findViewById(R.id.succeed_block).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.succeed_block).getVisibility());
        waitFor(() -> text(list.getChildAt(0), R.id.popRequestsStatus).equals(app.getString(R.string.received_your_review_of)));

        // ReviewList returns an array; this pop has only one review, so it is at index 0.
        JSONObject review = new JSONArray(call(hal[0], "ReviewList", "serviceID", pop)).getJSONObject(0);
        assertEquals("Fixed in an hour", review.getString("comment"));
        assertEquals(4, review.getInt("rate"));
        assertEquals("Mia Pop", review.getString("userName"));
    }

    @Test
    public void aReviewLinkOpensTheSentTabWithThatReviewBox() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        String[] hal = otherUser("Hal"), ivy = otherUser("Ivy");
        request(me, newPop(hal[0], "Bike repair"), hal[0], 2);
        String id = request(me, newPop(ivy[0], "Ironing"), ivy[0], 2);
        // The link names Ivy's request id. openUrl is given a plain Activity built only to start
        // from, and the intent it starts is launched below as the requests screen.
        AppSession.openUrl("popup://review/" + id, Robolectric.buildActivity(Activity.class).setup().get(), null);
        open(started());

        // The link opens the screen on the Sent tab.
        assertEquals(app.getColor(R.color.green_color2), ((TextView) screen.findViewById(R.id.sentTab)).getCurrentTextColor());
        // Waiting for row 1 makes sure both rows have loaded before the box is checked; the box
        // then shows Ironing, the pop of the linked request.
        row(1, "Hal Other");
        View box = screen.findViewById(R.id.reviewBoxContainer);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Ironing", text(box, R.id.reviewBoxServiceName));
        // A submit listener means the box is ready to send this review.
        assertTrue(box.findViewById(R.id.reviewBoxSubmitBtn).hasOnClickListeners());
    }
}
