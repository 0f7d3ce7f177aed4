/*
 * Robolectric tests of push delivery. bobWrote signs the user in and has Bob write, push delivers
 * a link, and waitForReportAndFetch waits until the push has both reported the device and fetched
 * Bob's message. What the push shows then depends on the screen in front. With no activity built,
 * it posts a notification. With ChatList in front and an invitations link, it shows a banner in
 * that screen. A message link while ChatList is in front shows nothing. Each test calls bobWrote
 * first, because me and bob are set there.
 */
package ralvilin.popup.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ChatDatabase;
import ralvilin.popup.main.PopsRequestsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, delivered to GcmBroadcastReceiver as GCM delivers them. */
public class PushTest extends PopupTestCase {

    /**
     * Set by bobWrote: me is the user's id; bob[0] is used to call as Bob and bob[1] is his id.
     */
    private String me;
    private String[] bob;

    /** Ann is signed in; Bob has written to her, so the push has something to fetch. */
    private void bobWrote() throws Exception {
        me = signInApp("Ann", "Lee");
        bob = otherUser("Bob");
        call(bob[0], "MessengerSendMessage", "receiverID", me, "text", "Are you free?", "lastMessageID", "0");
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Both paths report the device (its reply brings the credits) and fetch the waiting message. */
    private void waitForReportAndFetch() {
        // Both conditions must hold: the credits come from the device report's reply, and the
        // stored chat comes from the fetch.
        waitFor(() -> "2".equals(AppSession.getStringPref(app, "total_credits", null))
                && ChatDatabase.getChatByRef(new ChatDatabase(app, AppSession.databaseName).getReadableDatabase(), bob[1], "0") != null);
    }

    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensItsLink() throws Exception {
        bobWrote();
        push("popup://messages");
        waitForReportAndFetch();
        // Only one push was delivered, so the first notification is the one it posted.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Popup", shadowOf(notification).getContentTitle());
        assertEquals("Bob wrote to you", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("popup://messages", tap.getDataString());
        // The saved intent carries only the link, and the package manager resolves it to
        // MainActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(ralvilin.popup.preparation.MainActivity.class.getName(), target.activityInfo.name);
    }

    @Test
    public void pushWhileTheAppIsInFrontShowsABannerThatOpensItsLink() throws Exception {
        bobWrote();
        ChatList screen = Robolectric.buildActivity(ChatList.class).setup().get();
        push("popup://invitations");
        waitForReportAndFetch();
        View banner = screen.findViewById(R.id.earn_points_root_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Bob wrote to you", ((TextView) banner.findViewById(R.id.earn_points_title)).getText().toString());
        // With the app in front, the banner takes the notification's place.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        banner.performClick();
        // The invitations link leads to PopsRequestsActivity.
        assertEquals(PopsRequestsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void messagePushIsSilentInChatScreensAndANotificationOnceTheAppIsLeft() throws Exception {
        bobWrote();
        ActivityController<ChatList> screen = Robolectric.buildActivity(ChatList.class).setup();
        push("popup://messages");
        waitForReportAndFetch();
        ListView rows = screen.get().findViewById(R.id.chat_dia_list);
        waitFor(() -> rows.getChildCount() == 1); // the list itself shows the new message
        // For a message push the list gets no banner view at all.
        assertNull(screen.get().findViewById(R.id.earn_points_root_layout));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        screen.pause();
        // After the pause, the main looper's clock moves a second on, running what is due by then,
        // before the second push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        push("popup://messages");
        // Once the app is left, the same kind of push posts exactly one notification.
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
    }
}
