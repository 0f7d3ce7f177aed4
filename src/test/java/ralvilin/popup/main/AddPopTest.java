/*
 * Covers creating and editing a pop through AddPopActivity. signInWithCategories gives the user a
 * full profile and the categories the server sends on RegisterDevice. The form is then filled
 * through type and pickCategory and sent with submit_btn, and the form finishing marks the save as
 * done. Each save is checked on the server through ServiceList and GetService. returnTo hands the
 * form's result back to MyPopsActivity, which started it for a result and must then list the new
 * pop. Further tests cover the required category, editing, retrying after a network failure, and
 * picking, deleting and playing a video.
 */
package ralvilin.popup.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ralvilin.popup.main.MyPopsTest.newPop;
import static ralvilin.popup.main.MyPopsTest.text;

public class AddPopTest extends PopupTestCase {

    /** Signs in as a user with a complete profile; the device keeps the categories its registration got. */
    String signInWithCategories() throws Exception {
        signInApp("Mia", "Pop");
        String me = AppSession.getInstance(app).uuid;
        // The value only needs to be non-empty here; no test reads it back.
        for (String key : new String[]{"userEmail", "userPhone", "userGender", "userAge"}) {
            AppSession.setStringPref(app, key, "given");
        }
        // Stored as the JSON array text the server returned, the same form the category test
        // writes by hand.
        AppSession.setStringPref(app, "categories",
                new JSONObject(call(me, "RegisterDevice")).getJSONArray("categories").toString());
        return me;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void pickCategory(AddPopActivity form, int position) {
        form.findViewById(R.id.categoryTextView).performClick();
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.ListView1);
        // The dialog's list fills its rows after it shows, so the wait makes sure the row at
        // position exists before it is clicked.
        waitFor(() -> categories.getChildCount() > position);
        // The row view is passed along with the position so the form's item listener gets a real
        // row.
        categories.performItemClick(categories.getChildAt(position), position, 0);
    }

    /** Hands the result of the activity the form started for a result back to the form. */
    static void returnTo(Activity caller, Activity started) {
        // The caller recorded the intent it started for a result; receiveResult replays it with
        // the started activity's result code and data, as if that activity had returned.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    static JSONObject storedPop(String owner, String id) throws Exception {
        // GetService answers with the stored pop for serviceID as JSON.
        return new JSONObject(call(owner, "GetService", "serviceID", id));
    }

    @Test
    public void createdPopShowsInMyPops() throws Exception {
        String me = signInWithCategories();
        MyPopsActivity pops = launch(new Intent(app, MyPopsActivity.class));
        pops.findViewById(R.id.title_bar_right_btn).performClick();
        // The title bar button starts the form for a result; peeking leaves the request recorded
        // so returnTo can take it afterwards.
        AddPopActivity form = launch(shadowOf(pops).peekNextStartedActivityForResult().intent);

        type(form, R.id.serviceNameEditText, "Dog walking");
        type(form, R.id.serviceDescriptionEditText, "Long walks in the park");
        type(form, R.id.priceEditText, "10/h");
        type(form, R.id.qualificationsEditText, "Dog owner");
        // Position 3 of the server's category list is Pets, which the server stores as categoryID
        // 4.
        pickCategory(form, 3);
        assertEquals("Pets", text(form.getWindow().getDecorView(), R.id.categoryTextView));

        form.findViewById(R.id.submit_btn).performClick();
        waitFor(form::isFinishing);
        returnTo(pops, form);
        ListView list = pops.findViewById(R.id.myPopsListView);
        // The list reloads only after the result arrives, so the wait covers its fetch.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Dog walking", text(list.getChildAt(0), R.id.serviceNameTextView));

        String id = new JSONArray(call(me, "ServiceList")).getJSONObject(0).getString("id");
        JSONObject pop = storedPop(me, id);
        assertEquals("4", pop.getString("categoryID"));
        assertEquals("Long walks in the park", pop.getString("description"));
        assertEquals("10/h", pop.getString("price"));
        assertEquals("Dog owner", pop.getString("qualifications"));
    }

    @Test
    public void theCategoryIsChosenFromTheStoredOnesAndRequired() throws Exception {
        signInWithCategories();
        // Two categories whose ids are not their positions: picking position 1 must store id 12,
        // not 1 or 2.
        AppSession.setStringPref(app, "categories", "[{\"id\":\"7\",\"name\":\"Computer\"},{\"id\":\"12\",\"name\":\"Beauty\"}]");
        AddPopActivity form = launch(new Intent(app, AddPopActivity.class));
        type(form, R.id.serviceNameEditText, "Hair and nails");

        // none chosen: the server's refusal is shown and the form stays
        form.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please choose a category.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());

        pickCategory(form, 1);
        assertEquals("Beauty", text(form.getWindow().getDecorView(), R.id.categoryTextView));
        // Picking a category closes its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // serviceInfo keeps the chosen category's id, 12, not its list position.
        assertEquals("12", form.serviceInfo.categoryId);
        form.findViewById(R.id.submit_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void editFillsTheFormAndSavesTheChanges() throws Exception {
        String me = signInWithCategories();
        // Creates the pop directly on the server with a location and a video id, so the form has
        // both to show.
        String id = new JSONObject(call(me, "CreateService", "serviceName", "Piano lessons", "categoryID", "2",
                "description", "For beginners", "price", "30/h", "qualifications", "Conservatory",
                "lat", "25.0330", "lng", "121.5654", "ytvideoID", "gone")).getString("id");
        MyPopsActivity pops = launch(new Intent(app, MyPopsActivity.class));
        ListView list = pops.findViewById(R.id.myPopsListView);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AddPopActivity form = launch(shadowOf(pops).peekNextStartedActivityForResult().intent);

        View screen = form.getWindow().getDecorView();
        // The form loads the pop after it opens, so the name is polled.
        waitFor(() -> text(screen, R.id.serviceNameEditText).equals("Piano lessons"));
        assertEquals(app.getString(R.string.Edit_Pop), text(screen, R.id.title_bar_title));
        assertEquals("30/h", text(screen, R.id.priceEditText));
        // categoryID 2 must show as Tutor.
        assertEquals("Tutor", text(screen, R.id.categoryTextView));
        // The location shows as lat, lng with three decimals: 25.0330 gives 25.033 and 121.5654
        // gives 121.565.
        assertEquals("25.033, 121.565", text(screen, R.id.locationTextView));
        assertEquals(View.VISIBLE, form.findViewById(R.id.mapContainer).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.userInfoVideo).getVisibility());
        ImageView thumbnail = form.findViewById(R.id.userInfoVideoImageView); // no such thumbnail: the grey placeholder stays
        assertEquals(app.getColor(R.color.light_grey), ((ColorDrawable) thumbnail.getDrawable()).getColor());
        while (nextStarted() != null) continue; // the form itself
        form.findViewById(R.id.userInfoVideoPlay).performClick(); // a video the site does not know: nothing plays
        AtomicBoolean lookedUp = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> lookedUp.set(true)); // runs after the lookup the tap queued
        // Once the marker task has run, the lookup queued ahead of it on the serial executor has
        // finished too.
        waitFor(lookedUp::get);
        assertNull(nextStarted());

        type(form, R.id.priceEditText, "35/h");
        form.findViewById(R.id.submit_btn).performClick();
        waitFor(form::isFinishing);
        JSONObject pop = storedPop(me, id);
        assertEquals("35/h", pop.getString("price"));
        // Fields left alone are sent back unchanged: category 2 and the video id keep their
        // values.
        assertEquals("2", pop.getString("categoryID"));
        assertEquals("gone", pop.getString("ytvideoID"));
    }

    @Test
    public void withoutANetworkTheFormOffersToRetry() throws Exception {
        String me = signInWithCategories();
        String id = newPop(me, "Piano lessons");
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after each outage the test makes.
        NetworkInfo online = net.getActiveNetworkInfo();

        // loading the pop to edit, then saving it
        shadowOf(net).setActiveNetworkInfo(null);
        // Opened offline, so loading the pop fails with the retry alert before any field is
        // filled.
        AddPopActivity form = launch(new Intent(app, AddPopActivity.class).putExtra("id", id));
        // Retrying with the network back reloads the pop, whose name then appears.
        retryOnline(net, online);
        waitFor(() -> text(form.getWindow().getDecorView(), R.id.serviceNameEditText).equals("Piano lessons"));
        type(form, R.id.priceEditText, "35/h");
        shadowOf(net).setActiveNetworkInfo(null);
        // Offline again, so saving the new price fails with the same alert; the retry must still
        // send 35/h.
        form.findViewById(R.id.submit_btn).performClick();
        retryOnline(net, online);
        waitFor(form::isFinishing);
        assertEquals("35/h", storedPop(me, id).getString("price"));

        // creating one
        AddPopActivity blank = launch(new Intent(app, AddPopActivity.class));
        type(blank, R.id.serviceNameEditText, "Piano duets");
        pickCategory(blank, 1);
        shadowOf(net).setActiveNetworkInfo(null);
        // A new pop takes the same retry path; afterwards the server holds two pops for this user.
        blank.findViewById(R.id.submit_btn).performClick();
        retryOnline(net, online);
        waitFor(blank::isFinishing);
        assertEquals(2, new JSONArray(call(me, "ServiceList")).length());
    }

    /** The network failure was shown; back online, the user taps retry. */
    static void retryOnline(ConnectivityManager net, NetworkInfo online) {
        // The latest alert must be the network failure; it is checked before the network comes
        // back.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network connection fail.", shadowOf(failed).getMessage().toString());
        shadowOf(net).setActiveNetworkInfo(online);
        // The positive button retries, and it runs only after the network is back.
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPickedVideoGoesUpAndPlaysFromTheEditForm() throws Exception {
        String me = signInWithCategories();
        AddPopActivity form = launch(new Intent(app, AddPopActivity.class));
        type(form, R.id.serviceNameEditText, "Dog walking");
        // A temporary file with known text, so the played stream can later be compared with it.
        File file = File.createTempFile("walk", ".mp4");
        Files.write(file.toPath(), "a short film".getBytes(StandardCharsets.UTF_8));
        Uri video = Uri.parse("content://gallery.example/video/7");
        // The resolver answers the content URI with a cursor whose one column holds the file's
        // path, so resolving the picked URI yields the temp file.
        shadowOf(app.getContentResolver()).setCursor(video, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public String getString(int column) { return file.getPath(); }
            @Override public void close() { }
        });

        form.findViewById(R.id.videoCell).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // With no video yet, the menu offers two items: index 0 starts video capture and index 1
        // the gallery.
        assertEquals(2, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        // Capture is never answered; the gallery result is what sets the video.
        pickVideo(form, video);
        assertEquals(View.VISIBLE, form.findViewById(R.id.userInfoVideo).getVisibility());
        // The play button's tag holds the path of the local video.
        assertEquals(file.getPath(), form.findViewById(R.id.userInfoVideoPlay).getTag());

        form.findViewById(R.id.videoCell).performClick();
        options = ShadowAlertDialog.getLatestAlertDialog();
        // With a video present, the menu gains a third item, Delete Video.
        assertEquals("Delete Video", options.getListView().getAdapter().getItem(2));
        shadowOf(options).clickOnItem(2);
        assertEquals(View.GONE, form.findViewById(R.id.userInfoVideo).getVisibility());
        // Deleting clears both the preview and the tag.
        assertNull(form.findViewById(R.id.userInfoVideoPlay).getTag());
        pickVideo(form, video);
        pickCategory(form, 3);
        form.findViewById(R.id.submit_btn).performClick();
        waitFor(form::isFinishing);

        // the server keeps it as the pop's video, which its edit form shows and plays
        String id = new JSONArray(call(me, "ServiceList")).getJSONObject(0).getString("id");
        // The server keeps the uploaded video under its own id in ytvideoID.
        String videoId = storedPop(me, id).getString("ytvideoID");
        AddPopActivity edit = launch(new Intent(app, AddPopActivity.class).putExtra("id", id));
        // The edit form fetches a thumbnail for the stored video, so the test waits until the
        // image view shows one.
        waitFor(() -> showsBitmap(edit.findViewById(R.id.userInfoVideoImageView), 480));
        while (nextStarted() != null) continue; // the camera and the gallery
        edit.findViewById(R.id.userInfoVideoPlay).performClick();
        // Tapping play must stream back the uploaded bytes, the same text written to the file.
        assertEquals("a short film", playedStream(videoId));
    }

    /** Chooses the video from the gallery, as the picker answers. */
    static void pickVideo(AddPopActivity form, Uri video) {
        form.findViewById(R.id.videoCell).performClick();
        // Item 1 of the video menu is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());
        // Answers the pick with RESULT_OK and the content URI, which the form resolves through the
        // cursor set above.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
    }
}
