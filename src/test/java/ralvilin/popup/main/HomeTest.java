/*
 * Robolectric tests drive the home map screen of MainActivity end to end against the test server:
 * the category carousel, name searches, camera moves that search again, the provider card,
 * booking, back handling, badges and the side menu. Each test first makes pops for other users
 * through call(), then registers the device until the stored prefs match the server and launches
 * home at a simulated GPS fix. It then waits for a search to settle before reading markers from
 * the map fragment's view. Gestures go through the window's decor view rather than performClick
 * when on-screen position or touch state matters, and the main looper is idled by hand so posted
 * work and animations run.
 */
package ralvilin.popup.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.account.ProfileEditActivity;
import ralvilin.popup.account.SettingsActivity;
import ralvilin.popup.account.StoreActivity;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.TitleBarView;
import ralvilin.popup.push.ChatList;
import server.PopupServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home map: carousel, searches, map moves, a provider's card, booking, back. */
public class HomeTest extends PopupTestCase {

    /**
     * The activity under test, set by launchAt; every view helper reads from it, so they only work
     * after a launch.
     */
    MainActivity home;
    /**
     * Kept so the badges test can drive pause and resume on the same activity.
     */
    ActivityController<MainActivity> controller;
    AppSession session;
    /**
     * The signed-in user's id as returned by signInApp; it is sent as a receiverID and parsed with
     * Integer.valueOf in invitedBy, so it must be numeric.
     */
    String me;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each one starts signed in as this user with a fresh session
        // instance.
        me = signInApp("Hana", "Home");
        session = AppSession.getInstance(app);
    }

    /** Registers the device as the app does at start, until it stores what the server knows now. */
    void register(String tutorTitle, int pendingRequests) {
        // When the prefs don't match yet, the right side of the OR runs; sendDeviceInfo always
        // returns true, so !true is false and the whole condition fails. Every failed check
        // therefore sends the device info once more, and the wait ends only when the categories,
        // the credits "2" and the pending count match.
        waitFor(() -> AppSession.getStringPref(app, "categories", "").contains(tutorTitle)
                && AppSession.getStringPref(app, "total_credits", "").equals("2")
                && AppSession.getIntPref(app, "pending_received_requests", -1) == pendingRequests
                || !sendDeviceInfo());
    }

    /**
     * Always returns true, so it can be used inside a boolean condition purely for its side effect
     * of asking the session to send the device info.
     */
    boolean sendDeviceInfo() {
        session.sendDeviceInfo(app, false);
        return true;
    }

    /**
     * The banner view can be absent from the hierarchy (the invite test checks for null), so the
     * null check must come first; otherwise visibility() would throw.
     */
    boolean bannerShown() {
        return home.findViewById(R.id.succeed_block) != null && visibility(R.id.succeed_block) == View.VISIBLE;
    }

    /** Stands at (lat, lng) and opens home, registered. */
    MainActivity openHome(double lat, double lng) {
        register("Tutor", 0);
        return launchAt(lat, lng, null);
    }

    MainActivity launchAt(double lat, double lng, String nextPageURL) {
        // Permissions are granted before the fix and the launch, so the activity can read the
        // location when it starts.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The fix is in place before the activity is built, so the first search runs around (lat,
        // lng).
        fix(lat, lng);
        Intent intent = new Intent(app, MainActivity.class);
        // The extra is added only for a non-null URL; with "mypops" the home screen goes on to
        // start MyPopsActivity. setup() carries the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class,
                nextPageURL == null ? intent : intent.putExtra("nextPageURL", nextPageURL)).setup();
        home = controller.get();
        waitSearch();
        return home;
    }

    /**
     * Sends one GPS location to the shadow LocationManager, stamped with the current time; several
     * calls in a row act as successive fixes.
     */
    void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the location to the registered listeners before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pop of another user; its id. */
    static String pop(String owner, String name, int category, double lat, double lng) throws Exception {
        // The description is derived from the name ("Piano lessons" gives "Piano lessons at your
        // place"), and the fixed price and qualifications are what the card tests later read back.
        return new JSONObject(call(owner, "CreateService", "serviceName", name, "categoryID", String.valueOf(category),
                "lat", String.valueOf(lat), "lng", String.valueOf(lng), "description", name + " at your place",
                "price", "20/h", "qualifications", "Certified")).getString("id");
    }

    /**
     * A search counts as finished once the loading bar is no longer visible and the nearest button
     * is visible; waiting on both avoids reading markers mid-search.
     */
    void waitSearch() {
        waitFor(() -> home.findViewById(R.id.searchLoadingBar).getVisibility() != View.VISIBLE
                && home.findViewById(R.id.nearest_btn).getVisibility() == View.VISIBLE);
    }

    /**
     * The map fragment's root view; the tests treat its children as the result markers in
     * nearest-first order and use their tags to tell which results are shown.
     */
    ViewGroup markers() {
        return (ViewGroup) home.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** Taps the nearest result's marker; the service name on its card. */
    String firstCard() {
        // performClick skips touch dispatch, so it does not depend on where the marker lies on
        // screen; tapMarker is the variant that does.
        markers().getChildAt(0).performClick();
        return text(R.id.userInfoServiceName);
    }

    String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    /**
     * The zoom is fixed at 15; whether this move searches again depends on how far the camera
     * travels, as the threshold test shows.
     */
    void moveMap(double lat, double lng) {
        home.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
    }

    /** A finger down, move or up sent through the window at this fraction of the view's width, at half its height. */
    void touch(View view, int action, float fraction) {
        // Window coordinates are needed because the event is dispatched from the decor view and
        // must hit this view by position.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // x = left + width × fraction and y = vertical middle; for a view at x 100 with width 200,
        // fraction 0.9 gives x 280. Down time and event time are both "now", with meta state 0.
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), action, at[0] + view.getWidth() * fraction, at[1] + view.getHeight() / 2f, 0));
    }

    /** A gesture through the window across a view, from one fraction of its width to another (the same: a tap). */
    void gesture(View view, float from, float to) {
        // Five events, i = 0 to 4: a down, three moves and an up.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The position steps linearly: from 0.6 to 0.2 gives 0.6, 0.5, 0.4, 0.3, 0.2. When
            // from equals to, every event lands on the same point, which makes a tap.
            touch(view, action, from + (to - from) * i / 4);
            // Advancing 20 ms between events gives the gesture a real duration and lets handlers
            // posted between events run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The extra second lets scroll, fling and click animations finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a marker where it is on screen; the service name on its card. */
    String tapMarker(int index) {
        // Tapping the centre through the window checks that the marker is actually reachable at
        // its on-screen position.
        gesture(markers().getChildAt(index), 0.5f, 0.5f);
        return text(R.id.userInfoServiceName);
    }

    /**
     * The title bar's right button opens the search panel; firing IME_ACTION_DONE submits the
     * keyword as the keyboard's Done key would.
     */
    void searchName(String keyword) {
        ((TitleBarView) home.findViewById(R.id.title_bar_view)).getRightButton().performClick();
        assertEquals(View.VISIBLE, visibility(R.id.searchLayout));
        home.searchEditText.setText(keyword);
        home.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    int iconOf(int position) {
        // Carousel pages are found by tag, where the tag equals the position.
        ImageView icon = home.viewPager.findViewWithTag(position).findViewById(R.id.imageView1);
        // Returns the drawable's source resource id, which tells the green "selected" icon apart
        // from the plain one.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openHomeAndBrowseByCategory() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Soup course", 3, 61.0005, -149.0005);
        pop(pia[0], "Piano lessons", 2, 61.002, -149.002);
        // Same category as the piano pop but far away at (0.5, 0.5), so it checks that results are
        // limited to the searched area.
        pop(pia[0], "Tutoring far away", 2, 0.5, 0.5);
        register("Tutor", 0);
        // Launching with "mypops" makes home start MyPopsActivity on top, and only that one
        // activity.
        launchAt(61, -149, "mypops");
        assertEquals(MyPopsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
        TitleBarView titleBar = home.findViewById(R.id.title_bar_view);
        assertEquals(View.VISIBLE, titleBar.findViewById(R.id.popup_icon).getVisibility());
        assertEquals("Tutor", text(R.id.textView1));
        // Page 1 is selected at launch, so its icon is the green variant. The one marker is the
        // category-2 piano pop, not the category-3 soup pop.
        assertEquals(R.drawable.tutor_green, iconOf(1));
        assertEquals("Go to the nearest result", text(R.id.nearest_btn));
        assertEquals(1, markers().getChildCount()); // not the tutoring far away
        assertEquals("Piano lessons", firstCard());

        // Tapping page 2 selects it; its title becomes "Cooking" and only the category-3 pop is
        // found.
        home.viewPager.findViewWithTag(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frames, so computeScroll is called once by hand to finish the
        // pager's scroll and fire the page change that starts the new search.
        home.viewPager.computeScroll(); // the frame that ends the scroll
        waitSearch();
        assertEquals("Cooking", text(R.id.textView1));
        assertEquals(R.drawable.tutor, iconOf(1));
        assertEquals(R.drawable.cooking_green, iconOf(2));
        assertEquals(View.GONE, visibility(R.id.userInfo));
        assertEquals("Soup course", firstCard());
    }

    void swipeCarousel(float from, float to) {
        gesture(home.findViewById(R.id.pager_container), from, to);
        home.viewPager.computeScroll();
    }

    @Test
    public void carouselTapsSelectTheTappedCategoryAndSwipesPage() throws Exception {
        openHome(74, -149);
        // Home opens on item 1. A tap at the left edge selects page 0, a tap at the right edge the
        // next page, and a tap in the centre keeps the current page.
        swipeCarousel(0.1f, 0.1f);
        assertEquals(0, home.viewPager.getCurrentItem());
        swipeCarousel(0.9f, 0.9f);
        assertEquals(1, home.viewPager.getCurrentItem());
        swipeCarousel(0.5f, 0.5f);
        assertEquals(1, home.viewPager.getCurrentItem());
        // A leftward drag from 0.6 to 0.2 moves forward one page, from item 1 to item 2.
        swipeCarousel(0.6f, 0.2f);
        assertEquals(2, home.viewPager.getCurrentItem());
    }

    @Test
    public void categoryToIdFollowsTheLanguage() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Soup course", 3, 62.0005, -149.0005);
        pop(pia[0], "Piano lessons", 2, 62.002, -149.002);
        // The language is set before registering, so the categories the server returns and stores
        // are the localized names.
        AppSession.setStringPref(app, "languageSettings", "zh_TW");
        register("家教", 0);
        launchAt(62, -149, null);
        // The title shows the localized name, yet the category-2 piano pop is still found, so
        // mapping a name to its id must follow the chosen language.
        assertEquals("家教", text(R.id.textView1));
        assertEquals("Piano lessons", firstCard());
    }

    @Test
    public void movingTheMapSearchesAgainPastTheThreshold() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Piano lessons", 2, 63.001, -149.001);
        pop(pia[0], "Zither lessons", 2, 63.5, -149.5);
        pop(pia[0], "Zither repair", 6, 63.6, -149.6);
        openHome(63, -149);
        Object shown = markers().getChildAt(0).getTag();
        // A small move: the first marker's tag stays the same, so no new search has run.
        moveMap(63.0004, -148.9996);
        assertEquals(shown, markers().getChildAt(0).getTag());
        // A larger move that passes the threshold: after the search settles, the nearest marker
        // differs.
        moveMap(63.0010, -148.9990);
        waitSearch();
        assertNotEquals(shown, markers().getChildAt(0).getTag());

        // while a finger is down nothing is searched; the next change after it lifts compares with before
        touch(markers(), MotionEvent.ACTION_DOWN, 0.5f);
        shown = markers().getChildAt(0).getTag();
        // With the finger down, even a move of half a degree leaves the markers untouched.
        moveMap(63.5, -149.5);
        assertEquals(shown, markers().getChildAt(0).getTag());
        touch(markers(), MotionEvent.ACTION_UP, 0.5f);
        // Tiny on its own, but it is compared with the position from before the touch, so it
        // searches and finds the zither pop.
        moveMap(63.5001, -149.5);
        waitSearch();
        assertEquals("Zither lessons", firstCard());

        // searching by name, a move searches the name in every category
        searchName("zither");
        waitSearch();
        // With a name search active, moving the map searches that name again and finds the
        // category-6 repair pop, so the name search is not limited to the selected category.
        moveMap(63.6, -149.6);
        waitSearch();
        assertEquals("Zither repair", firstCard());
    }

    @Test
    public void searchByServiceName() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Piano lessons", 2, 64.001, -149.001);
        pop(pia[0], "Kazoo for kids", 8, 64.0005, -149.0005);
        pop(pia[0], "Kazoo lessons", 2, 64.002, -149.002);
        openHome(64, -149);
        // The keyword is trimmed to "KAZOO" for display, the edit box is cleared, and the match
        // ignores case, since both "Kazoo" pops in categories 8 and 2 are found.
        searchName("  KAZOO ");
        assertEquals(View.GONE, visibility(R.id.searchLayout));
        assertEquals(View.VISIBLE, visibility(R.id.bottom_bar_searching_layout));
        assertEquals("KAZOO", text(R.id.searchServiceName));
        assertEquals("", home.searchEditText.getText().toString());
        waitSearch();
        assertEquals(2, markers().getChildCount());
        // Of the two kazoo pops, "Kazoo for kids" at 64.0005 is nearer the fix at 64 than "Kazoo
        // lessons" at 64.002.
        assertEquals("Kazoo for kids", firstCard());

        // a blank keyword closes the panel and searches nothing
        Object shown = markers().getChildAt(0).getTag();
        // The markers keep the same first tag, so a blank keyword starts no search.
        searchName("   ");
        assertEquals(View.GONE, visibility(R.id.searchLayout));
        assertEquals(shown, markers().getChildAt(0).getTag());

        // Closing the search bar returns to the category search, where the piano pop at 64.001 is
        // the nearest category-2 result.
        home.findViewById(R.id.bottom_bar_searching_close_btn).performClick();
        assertEquals(View.GONE, visibility(R.id.bottom_bar_searching_layout));
        waitSearch();
        assertEquals("Piano lessons", firstCard());
    }

    @Test
    public void locateMeAndGoToTheNearest() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Piano lessons", 2, 65.002, -149.002);
        pop(pia[0], "Zither lessons", 2, 65.5, -149.5);
        openHome(65, -149);
        // The camera moves towards the nearest result; the asserted point is checked to within
        // 1e-5.
        home.findViewById(R.id.nearest_btn).performClick();
        assertEquals(65.0017, home.currentLatLng.latitude, 1e-5);
        assertEquals(-149.002, home.currentLatLng.longitude, 1e-5);
        waitSearch();

        moveMap(65.5, -149.5);
        waitSearch();
        // A fix that arrives without the locate button leaves the camera at 65.5, so the zither
        // pop is still the one nearest the centre.
        fix(65, -149); // a new fix alone leaves the map where the user put it
        assertEquals("Zither lessons", firstCard());
        // The locate button makes the next fix recentre the camera at zoom 17, which searches
        // around the user again.
        home.findViewById(R.id.geolocationBtn).performClick();
        fix(65, -149);
        assertEquals(17f, home.zoom, 0);
        waitSearch();
        assertEquals("Piano lessons", firstCard());
    }

    /**
     * The fixed w360dp-h800dp screen gives the card a known size, so the fully-visible checks on
     * the extended card are reproducible.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void providerCardWithReviews() throws Exception {
        String[] pia = otherUser("Pia");
        String[] cem = otherUser("Cem");
        String piano = pop(pia[0], "Piano lessons", 2, 66.001, -149.001);
        // The organ pop is created with an uploaded video file, and the id the server gives the
        // video is read back so the played stream can be matched to it.
        String organ = new JSONObject(callWithFile(pia[0], "CreateService", "Video", "Bach on the organ".getBytes(),
                "serviceName", "Organ lessons", "categoryID", "2", "lat", "66.002", "lng", "-149.002", "description",
                "Bach", "price", "30/h", "qualifications", "Diploma", "ytvideoID", "NULL")).getString("id");
        String video = new JSONObject(call(pia[0], "GetService", "serviceID", organ)).getString("ytvideoID");
        uploadPhoto(pia[0]);
        // Cem books the piano pop, Pia accepts and asks for a review, and Cem rates it 4; the
        // piano pop then has one review and the organ pop none.
        String requestId = new JSONObject(call(cem[0], "RequestSend", "serviceID", piano)).getString("requestID");
        call(pia[0], "RequestResponse", "requestID", requestId, "response", "accept");
        call(pia[0], "RequestReview", "requestID", requestId);
        call(cem[0], "PostReview", "requestID", requestId, "rate", "4", "comment", "Patient teacher");
        openHome(66, -149);

        assertEquals("Piano lessons", tapMarker(0));
        assertEquals("Pia Other", text(R.id.userInfoName));
        assertEquals("Status: Level 1", text(R.id.userInfoStatus));
        assertEquals("Piano lessons at your place", text(R.id.userInfoDescription));
        assertEquals("20/h", text(R.id.userInfoPrice));
        assertEquals("Certified", text(R.id.userInfoQualifications));
        LinearLayout stars = home.findViewById(R.id.rateLayout);
        // With rate 4 the fifth star, index 4, is dimmed to alpha 0.35.
        assertEquals(0.35f, stars.getChildAt(4).getAlpha(), 0);
        ImageView picture = home.findViewById(R.id.userInfoImageView);
        waitFor(() -> showsBitmap(picture, 24));
        ListView reviews = home.findViewById(R.id.userInfoLLayoutListView);
        waitFor(() -> reviews.getVisibility() == View.VISIBLE);
        shadowOf(reviews).populateItems();
        assertEquals("Patient teacher", ((TextView) reviews.findViewById(R.id.userComment)).getText().toString());

        // Tapping the top bar extends the card: the collapse zone appears and the extend zone
        // hides. Tapping the collapse zone reverses both.
        home.findViewById(R.id.userInfoTopBar).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.userInfoCollapseClickZone));
        assertEquals(View.GONE, visibility(R.id.userInfoExtendClickZone));
        home.findViewById(R.id.userInfoCollapseClickZone).performClick();
        assertEquals(View.GONE, visibility(R.id.userInfoCollapseClickZone));
        assertEquals(View.VISIBLE, visibility(R.id.userInfoExtendClickZone));

        assertEquals("Organ lessons", tapMarker(1));
        // With no reviews the stars are hidden but keep their space (INVISIBLE, not GONE), and the
        // no-reviews view shows instead.
        assertEquals(View.INVISIBLE, visibility(R.id.rateLayout));
        waitFor(() -> visibility(R.id.no_reviews) == View.VISIBLE);
        home.findViewById(R.id.userInfoExtendClickZone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each of these views must be fully on screen once the card is extended:
        // getGlobalVisibleRect must return true, and the visible height must equal the view's
        // whole height.
        for (int id : new int[]{R.id.userInfoQualifications, R.id.userInfoVideo, R.id.no_reviews}) {
            Rect shown = new Rect();
            assertTrue(home.findViewById(id).getGlobalVisibleRect(shown) && shown.height() == home.findViewById(id).getHeight());
        }
        waitFor(() -> showsBitmap(home.findViewById(R.id.userInfoVideoImageView), 480));
        // A tap through the window on the video area must start playback; the stream played must
        // have the uploaded bytes.
        gesture(home.findViewById(R.id.userInfoVideo), 0.5f, 0.5f);
        assertEquals("Bach on the organ", playedStream(video));
    }

    @Test
    public void starsFollowTheRate() throws Exception {
        openHome(67, -149);
        // For a rate of r, stars 0 to r−1 are fully opaque and the rest are dimmed to 0.35; rate 2
        // gives 1, 1, 0.35, 0.35, 0.35, and rate 0 dims all five.
        for (int rate = 0; rate <= 5; rate++) {
            ContentValues values = new ContentValues();
            values.put("rate", String.valueOf(rate));
            MainActivity.openUserInfo(home, values);
            LinearLayout stars = home.findViewById(R.id.rateLayout);
            for (int i = 0; i < 5; i++) {
                assertEquals("rate " + rate + " star " + i, i < rate ? 1f : 0.35f, stars.getChildAt(i).getAlpha(), 0);
            }
        }
    }

    @Test
    public void bookAProvider() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Piano lessons", 2, 68.001, -149.001);
        // The user's own pop lies farther away, at 68.002, so it becomes the second marker, while
        // Pia's pop at 68.001 is the first.
        pop(session.uuid, "My own lessons", 2, 68.002, -149.002);
        openHome(68, -149);
        firstCard();
        // The book button first shows a confirmation naming the provider and the pop; only the
        // confirm button sends the request.
        home.findViewById(R.id.userInfoBookBtn).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.confirm_book_layout));
        assertEquals("Confirm to book Pia Other for Piano lessons?", text(R.id.confirmText));
        home.findViewById(R.id.confirmButton).performClick();
        waitFor(this::bannerShown);
        assertEquals("Request sent", text(R.id.succeed_text));
        assertEquals(View.GONE, visibility(R.id.confirm_book_layout));
        // The server side is checked as well: Pia's received requests must include this user's
        // name.
        assertTrue(call(pia[0], "RequestList", "type", "received").contains("Hana Home"));
        home.findViewById(R.id.succeed_block).performClick();
        assertEquals(View.GONE, visibility(R.id.succeed_block));
        // booked again, the banner hides itself after 10 s
        home.findViewById(R.id.userInfoBookBtn).performClick();
        home.findViewById(R.id.confirmButton).performClick();
        waitFor(this::bannerShown);
        // No tap this time: after 10 simulated seconds the banner has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, visibility(R.id.succeed_block));

        // the server refuses to book one's own pop and says why
        markers().getChildAt(1).performClick();
        // The second marker is the user's own pop; booking it makes the server refuse, which shows
        // as an alert dialog with the server's reason while the confirm layout stays open.
        home.findViewById(R.id.userInfoBookBtn).performClick();
        home.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You cannot book your own pop.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, visibility(R.id.confirm_book_layout));
    }

    @Test
    public void backClosesTheOpenLayerInOrder() throws Exception {
        String[] pia = otherUser("Pia");
        pop(pia[0], "Piano lessons", 2, 69.001, -149.001);
        openHome(69, -149);
        firstCard();
        home.findViewById(R.id.userInfoBookBtn).performClick();
        home.findViewById(R.id.confirmButton).performClick();
        waitFor(this::bannerShown);
        home.findViewById(R.id.userInfoTopBar).performClick();
        home.findViewById(R.id.userInfoBookBtn).performClick();
        ((TitleBarView) home.findViewById(R.id.title_bar_view)).getRightButton().performClick();

        // The order in which back must close the layers, outermost first: banner, confirmation,
        // search panel, the extended card and then the card itself.
        int[] layers = {R.id.succeed_block, R.id.confirm_book_layout, R.id.searchLayout,
                R.id.userInfoCollapseClickZone, R.id.userInfo};
        for (int i = 0; i < layers.length; i++) {
            home.onBackPressed();
            for (int j = 0; j < layers.length; j++) {
                // After the i-th back press, layers 0 to i are gone and the later ones still show.
                // For example, after the second press (i = 1) the banner and the confirmation are
                // gone and the search panel is still visible.
                assertEquals("back " + i + " layer " + j, j <= i ? View.GONE : View.VISIBLE, visibility(layers[j]));
            }
        }
        assertEquals(View.VISIBLE, visibility(R.id.userInfoExtendClickZone));
        // Only once every layer is closed does a further back finish the activity, and only then
        // is AppSession.enabled set.
        assertFalse(home.isFinishing() || AppSession.enabled); // in front, pushes stay in the app
        home.onBackPressed();
        assertTrue(home.isFinishing() && AppSession.enabled);
    }

    @Test
    public void pushOnHomeShowsTheBannerThatOpensItsLink() throws Exception {
        openHome(73, -149);
        // A push with this link while home is in front adds a banner to home, and tapping it opens
        // the requests screen.
        push("popup://invitations");
        waitFor(() -> home.findViewById(R.id.earn_points_root_layout) != null);
        View banner = home.findViewById(R.id.earn_points_root_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(PopsRequestsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sideMenuOpensEachScreen() throws Exception {
        // The photo is uploaded and stored in the session before launch, so the menu loads it when
        // it is built.
        AppSession.setUserProfileImage(app, uploadPhoto(session.uuid));
        openHome(70, -149);
        View menu = home.getSlidingMenu().getMenu();
        View menuButton = ((TitleBarView) home.findViewById(R.id.title_bar_view)).getLeftButton();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals("Hana Home", text(R.id.menu_user_name));
        ImageView picture = menu.findViewById(R.id.profileImageView);
        waitFor(() -> showsBitmap(picture, 24));

        // The buttons and the screens are matched by index, so both arrays must keep the same
        // order.
        int[] buttons = {R.id.menu_settings_btn, R.id.menu_profile_btn, R.id.menu_pop_requests_btn,
                R.id.menu_my_pops_btn, R.id.menu_store_btn, R.id.menu_message_btn};
        Class<?>[] screens = {SettingsActivity.class, ProfileEditActivity.class, PopsRequestsActivity.class,
                MyPopsActivity.class, StoreActivity.class, ChatList.class};
        // Every round opens the menu from the title bar's left button; a menu button closes the
        // menu and starts its screen.
        for (int i = 0; i < buttons.length; i++) {
            menuButton.performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            menu.findViewById(buttons[i]).performClick();
            assertEquals(View.GONE, menu.getVisibility());
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void inviteFriendsThroughFacebook() throws Exception {
        openHome(71, -149);
        View invite = home.findViewById(R.id.menu_invite_btn);
        // With no test recipients set, a tap sends nothing and no banner is added to the view
        // tree.
        invite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.findViewById(R.id.succeed_block));

        // The test recipients are a static setting on GameRequestDialog, so the finally block
        // clears them and later tests are not affected.
        GameRequestDialog.setTestRecipients(List.of("fb1", "fb2"));
        try {
            invite.performClick();
            waitFor(() -> home.findViewById(R.id.succeed_block) != null);
        } finally {
            GameRequestDialog.setTestRecipients(null);
        }
        assertEquals("Your invitations have been sent.", text(R.id.succeed_text));
        // Checks that the server has recorded exactly the two recipients for this user.
        waitFor(() -> invitedBy(me).equals(Set.of("fb1", "fb2")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, visibility(R.id.succeed_block));
    }

    /** The friends the server has recorded as invited by this user. */
    static Set<?> invitedBy(String userid) {
        try {
            // Reflection reads the server's private users map, whose keys are Integers; a
            // non-numeric id would throw NumberFormatException.
            Field users = PopupServer.class.getDeclaredField("users");
            users.setAccessible(true);
            Object user = ((Map<?, ?>) users.get(server)).get(Integer.valueOf(userid));
            Field invited = user.getClass().getDeclaredField("invited");
            invited.setAccessible(true);
            // The set is copied while holding the server's monitor, and the caller gets its own
            // HashSet, which later changes on the server do not alter.
            synchronized (server) {
                return new HashSet<>((Set<?>) invited.get(user));
            }
        } catch (ReflectiveOperationException e) {
            // A missing field or access failure becomes an AssertionError, so it fails the test
            // instead of being treated as an ordinary exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void badgesCountUnreadMessagesAndPendingRequests() throws Exception {
        String[] pia = otherUser("Pia");
        call(pia[0], "MessengerSendMessage", "receiverID", me, "text", "Hi Hana");
        String mine = pop(session.uuid, "My lessons", 2, 72.001, -149.001);
        // A pending booking on this user's own pop; register then waits until the stored pending
        // count is 1.
        call(pia[0], "RequestSend", "serviceID", mine);
        register("Tutor", 1);
        launchAt(72, -149, null);

        // the messages fetched at start are stored unread and announced, which reloads the badges
        waitFor(() -> text(R.id.messageBadge).equals("1"));
        assertEquals("1", text(R.id.requesteBadge));
        assertEquals(View.VISIBLE, visibility(R.id.requesteBadge));
        assertEquals("2", text(R.id.creditsBadge));
        assertEquals(View.VISIBLE, visibility(R.id.creditsBadge));
        // The total is messages plus pending requests, 1 + 1 = 2; the credits badge is not part of
        // it.
        assertEquals("2", text(R.id.totalBadge));

        // With the pending count set to 0 locally, pause and resume reload the badges: the total
        // drops to 1 and the request badge turns invisible.
        AppSession.saveIntPref(app, "pending_received_requests", 0);
        controller.pause().resume();
        waitFor(() -> text(R.id.totalBadge).equals("1"));
        assertEquals(View.INVISIBLE, visibility(R.id.requesteBadge));
    }
}
