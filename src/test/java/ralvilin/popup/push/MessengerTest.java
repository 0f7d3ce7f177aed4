/*
 * Robolectric tests of the messenger. Each test signs in and has test users exchange messages
 * through server calls (call, send, server.groupMessage). It pulls those messages into the app's
 * local ChatDatabase with fetch, then opens ChatList or ChatDetails and reads what their list
 * views render. The fields me and myUuid are set by signIn, so signIn must run before send, fetch
 * or open. Every test runs between recordCrashes and noCrashes, which collect uncaught exceptions
 * from any thread into crashes and fail the test if one was recorded.
 */
package ralvilin.popup.push;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.account.StoreActivity;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ChatDatabase;
import ralvilin.popup.function.ChatMessagesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations between the app's user and others, through ChatList and ChatDetails. */
public class MessengerTest extends PopupTestCase {

    /**
     * me is the signed-in user's id as signInApp returns it, used as the receiver when others
     * write. myUuid is the session uuid, passed first to call when the signed-in user sends.
     */
    private String me, myUuid;
    /**
     * The uncaught-exception handler writes to this list from background threads while the test
     * thread reads it, hence a copy-on-write list.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** An exception escaping a background task ends the app on a device; here it fails the test. */
    @Before
    public void recordCrashes() {
        // The default handler covers every thread that has no handler of its own, so background
        // tasks the app starts report here instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void noCrashes() {
        // The handler is removed before the assertion, so a failing test still restores it.
        // Comparing against "[]" puts the recorded exceptions into the failure message.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    private void signIn() throws Exception {
        me = signInApp("Ann", "Lee");
        myUuid = AppSession.getInstance(app).uuid;
    }

    private static void send(String uuid, String to, String text) throws Exception {
        // The first argument picks the sender by uuid; to is the receiving user's id.
        call(uuid, "MessengerSendMessage", "receiverID", to, "text", text, "lastMessageID", "0");
    }

    private ChatDatabase db() {
        // A fresh helper each time, opened on the app's own database name, so it reads whatever
        // the app's fetch has written.
        return new ChatDatabase(app, AppSession.databaseName);
    }

    /** Brings the server's messages in, as the app does on start and on a push. */
    private void fetch(int count) {
        // count is the total of stored messages over all chats, not the number of new ones. After
        // fetch(3), a fourth message is awaited with fetch(4).
        AppSession.fetchMessengerUpdates(app);
        waitFor(() -> countAll() >= count);
    }

    private int countAll() {
        int n = 0;
        // Each chat's rows are read with the same getRecords arguments. A null result counts as no
        // rows, so a chat without messages adds 0.
        for (Object chat : ChatDatabase.getAllChats(db().getReadableDatabase())) {
            ArrayList rows = ChatDatabase.getRecords(db().getReadableDatabase(),
                    ((ContentValues) chat).getAsString("_chatID"), false, "0", true, 0);
            n += rows == null ? 0 : rows.size();
        }
        return n;
    }

    private ChatDetails open(String partner) throws Exception {
        // The stored chat row for this partner is handed to ChatDetails as the chat_cv extra.
        ContentValues chat = ChatDatabase.getChatByRef(db().getReadableDatabase(), partner, "0");
        return launch(new Intent(app, ChatDetails.class).putExtra("chat_cv", chat));
    }

    private static void type(ChatDetails chat, String text) {
        TextView input = chat.findViewById(R.id.private_chat_submit_text);
        input.setText(text);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
    }

    /** The column a message row shows: the right one for the user's own messages, the left for the partner's. */
    private static View row(ListView list, int position) {
        // getView with a null convertView inflates a fresh row, so the result does not depend on
        // which rows are on screen. The right column counts when it is visible; otherwise the left
        // one is taken.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(row.findViewById(R.id.private_chat_right_column_1).getVisibility() == View.VISIBLE
                ? R.id.private_chat_right_column_1 : R.id.private_chat_left_column_1);
    }

    /** A message as shown: "R:" or "L:" for its column, then its text. */
    private static String shown(ListView list, int position) {
        View column = row(list, position);
        // For example, the user's own "Hi Bob" reads "R:Hi Bob" and Bob's reply reads "L:Hello
        // Ann".
        return (column.getId() == R.id.private_chat_right_column_1 ? "R:" : "L:") + text(column, R.id.private_chat_text_field);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean partnerGot(String uuid, String text) {
        try {
            // Matches the exact JSON field "text":"<text>" in the partner's updates. Any exception
            // counts as not received yet, so the check can be polled.
            return call(uuid, "MessengerGetUpdates").contains("\"text\":\"" + text + "\"");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void messagesListShowsEachConversationAndOpensIt() throws Exception {
        signIn();
        String[] bob = otherUser("Bob");
        String[] cid = otherUser("Cid");
        // Gives Cid a photo, so the icon in his row is expected to end as a BitmapDrawable.
        uploadPhoto(cid[0]);
        send(myUuid, bob[1], "Hi Bob");
        send(bob[0], me, "Hello Ann");
        send(myUuid, cid[1], "Hi Cid");
        // Three messages in total: two between the user and Bob, one from the user to Cid.
        fetch(3);
        ActivityController<ChatList> screen = Robolectric.buildActivity(ChatList.class).setup();
        ListView rows = screen.get().findViewById(R.id.chat_dia_list);
        // Cid never wrote, so only GetUserProfileImageURL gives his name and photo.
        waitFor(() -> rows.getChildCount() == 2 && "Cid Other".equals(text(rows.getChildAt(0), R.id.user_name))
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.user_icon)).getDrawable() instanceof BitmapDrawable);
        // Rows come newest first. "Hi Cid" was sent last, so Cid is child 0 and Bob is child 1.
        View cidRow = rows.getChildAt(0), bobRow = rows.getChildAt(1);
        assertEquals("Hi Cid", text(cidRow, R.id.content_text));
        assertTrue(text(cidRow, R.id.last_seen).matches("\\d\\d:\\d\\d[AP]M"));
        // Cid's chat holds only the user's own message, so it has no unread badge. Bob's holds one
        // incoming message, so his badge reads 1.
        assertEquals(View.GONE, cidRow.findViewById(R.id.unread_count).getVisibility());
        assertEquals("Bob Other", text(bobRow, R.id.user_name));
        assertEquals("Hello Ann", text(bobRow, R.id.content_text));
        assertEquals("1", text(bobRow, R.id.unread_count));

        bobRow.performClick();
        // The intent the click started is launched as ChatDetails.
        ChatDetails chat = launch(nextStarted());
        ListView messages = chat.findViewById(R.id.chat_details_list);
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("Bob Other", text(chat.findViewById(R.id.title_bar_view), R.id.title_bar_title));
        // Messages run oldest first: the user's "Hi Bob" on the right, Bob's reply on the left.
        assertEquals("R:Hi Bob", shown(messages, 0));
        assertEquals("L:Hello Ann", shown(messages, 1));
        // Pausing and resuming the list after the chat was opened must clear Bob's badge.
        screen.pause().resume();
        waitFor(() -> rows.getChildAt(1).findViewById(R.id.unread_count).getVisibility() == View.GONE);
        send(myUuid, bob[1], "Bye"); // Bob's row moves up into the row that showed Cid's photo
        fetch(4);
        waitFor(() -> "Bye".equals(text(rows.getChildAt(0), R.id.content_text)));
        // The reused row must drop Cid's photo. Bob has none, so the icon is null.
        assertNull(((ImageView) rows.getChildAt(0).findViewById(R.id.user_icon)).getDrawable());
    }

    @Test
    public void conversationShowsLatestTenLoadsOlderAndSends() throws Exception {
        signIn();
        String[] bob = otherUser("Bob");
        // Thirteen messages: m1 and m13 from the user, m2 to m12 from Bob.
        send(myUuid, bob[1], "m1");
        for (int i = 2; i <= 12; i++) send(bob[0], me, "m" + i);
        send(myUuid, bob[1], "m13");
        call(bob[0], "ActivateChatroom", "senderID", me); // Ann opened the chat, Bob pays to read her
        fetch(13);
        ChatDetails chat = open(bob[1]);
        ListView messages = chat.findViewById(R.id.chat_details_list);
        // Only the latest ten are shown at first, m4 to m13. Position 0 is Bob's m4 (left) and
        // position 9 is the user's m13 (right).
        waitFor(() -> messages.getAdapter().getCount() == 10);
        assertEquals("L:m4", shown(messages, 0));
        assertEquals("R:m13", shown(messages, 9));

        messages.setSelection(0);
        waitFor(() -> messages.getFirstVisiblePosition() == 0);
        // With the list at the top, an idle scroll state loads the older messages. The listener is
        // called here directly.
        chat.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> messages.getAdapter().getCount() == 13);
        assertEquals("R:m1", shown(messages, 0));
        assertEquals("L:m4", shown(messages, 3));
        // The three older rows are inserted above and the selection moves to 3, so m4 stays the
        // first visible message.
        assertEquals(3, messages.getFirstVisiblePosition());

        type(chat, "Hi again");
        // The sent message shows at once as row 13, after the 13 loaded rows and before the server
        // has it, and the input is emptied.
        assertEquals("R:Hi again", shown(messages, 13));
        assertEquals("", text(chat.getWindow().getDecorView(), R.id.private_chat_submit_text));
        waitFor(() -> partnerGot(bob[0], "Hi again"));
        send(bob[0], me, "Got it");
        AppSession.fetchMessengerUpdates(app);
        // 15 = 13 + "Hi again" + "Got it". "Hi again" stays at 13 and is not added a second time
        // when its server copy arrives.
        waitFor(() -> messages.getAdapter().getCount() == 15);
        assertEquals("R:Hi again", shown(messages, 13));
        assertEquals("L:Got it", shown(messages, 14));
    }

    @Test
    public void newConversationShowsWhatIsSentAndReceived() throws Exception {
        signIn();
        String[] bob = otherUser("Bob");
        // An accepted request opens an empty chat with the customer (PopsRequestsActivity).
        ContentValues user = new ContentValues();
        user.put("_userID", bob[1]);
        user.put("userName", "Bob Other");
        ChatDatabase.insertUser(db().getWritableDatabase(), user);
        ContentValues room = new ContentValues();
        room.put("refType", "0");
        room.put("refID", bob[1]);
        room.put("_chatID", 1);
        // The chat is written straight into the database with no messages, so the conversation
        // starts empty.
        ChatDatabase.insertChat(db().getWritableDatabase(), room);
        ChatDetails chat = open(bob[1]);
        ListView messages = chat.findViewById(R.id.chat_details_list);
        type(chat, "Hello");
        // The sent row is there before the server answers.
        assertEquals("R:Hello", shown(messages, 0));
        // Once delivered, the server's copy, with its time, takes the sent row's place.
        waitFor(() -> messages.getAdapter().getCount() == 1 && !text(row(messages, 0), R.id.private_chat_date).isEmpty());
        send(bob[0], me, "Welcome");
        AppSession.fetchMessengerUpdates(app);
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("R:Hello", shown(messages, 0));
        assertEquals("L:Welcome", shown(messages, 1));

        // A refresh whose database read runs between the list's measure and layout.
        List<Runnable> background = new ArrayList<>();
        // overrideExecutor queues the AsyncTask's background work in background instead of running
        // it. reset restores the executor for later tasks.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        chat.refreshTitleAndMessages();
        ShadowPausedAsyncTask.reset();
        messages.requestLayout();
        messages.measure(View.MeasureSpec.makeMeasureSpec(messages.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(messages.getHeight(), View.MeasureSpec.EXACTLY));
        // The first queued step runs after measure and before layout, and the list must still end
        // showing both messages.
        background.get(0).run();
        messages.layout(messages.getLeft(), messages.getTop(), messages.getRight(), messages.getBottom());
        waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals("L:Welcome", shown(messages, 1));
    }

    @Test
    public void lockedConversationUnlocksForACredit() throws Exception {
        signIn();
        String[] bob = otherUser("Bob");
        send(bob[0], me, "Secret one");
        send(bob[0], me, "Secret two");
        fetch(2);
        ChatDetails chat = open(bob[1]);
        ListView messages = chat.findViewById(R.id.chat_details_list);
        waitFor(() -> messages.getAdapter().getCount() == 2);
        // Messages not yet paid for show "[Locked message]" together with the locked button.
        assertEquals("L:[Locked message]", shown(messages, 0));
        View locked = chat.findViewById(R.id.lockedBtn);
        assertEquals(View.VISIBLE, locked.getVisibility());

        locked.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("for 1 credit"));
        // Confirming spends one credit: both messages then show their text and the stored
        // total_credits ends at 1.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> locked.getVisibility() == View.GONE && messages.getAdapter().getCount() == 2
                && "L:Secret one".equals(shown(messages, 0)));
        assertEquals("L:Secret two", shown(messages, 1));
        assertEquals("1", AppSession.getStringPref(app, "total_credits", null));
    }

    @Test
    public void withoutCreditsTheAlertPointsToTheStoreAndAPurchaseUnlocks() throws Exception {
        signIn();
        for (String name : new String[]{"Bob", "Cid"}) { // two unlocks spend the two credits
            String[] other = otherUser(name);
            send(other[0], me, "Hi");
            // Each pass gives the user an incoming message and unlocks it through
            // ActivateChatroom, so no credits remain after Bob and Cid.
            call(myUuid, "ActivateChatroom", "senderID", other[1]);
        }
        String[] dan = otherUser("Dan");
        send(dan[0], me, "Pay first");
        fetch(3);
        ChatDetails chat = open(dan[1]);
        ListView messages = chat.findViewById(R.id.chat_details_list);
        chat.findViewById(R.id.lockedBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no credits, confirming brings a second alert that says so. Its positive button
        // opens the store.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("no credits"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work so the store's start is recorded before nextStarted reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StoreActivity.class.getName(), nextStarted().getComponent().getClassName());
        waitFor(() -> messages.getAdapter().getCount() == 1);
        // Leaving for the store unlocks nothing.
        assertEquals("L:[Locked message]", shown(messages, 0));

        // credits bought (the store's confirmation): the reopened chat still unlocks
        call(myUuid, "ConfirmPurchase", "responseData", "{\"productId\":\"popupcredits.2\",\"purchaseToken\":\"t\"}");
        ChatDetails again = open(dan[1]);
        ListView texts = again.findViewById(R.id.chat_details_list);
        // A new ChatDetails on the same chat still shows the locked button. After the purchase,
        // confirming unlocks "Pay first".
        assertEquals(View.VISIBLE, again.findViewById(R.id.lockedBtn).getVisibility());
        again.findViewById(R.id.lockedBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts.getAdapter().getCount() == 1 && "L:Pay first".equals(shown(texts, 0)));
    }

    @Test
    public void unreadCountsPerConversationUntilOpened() throws Exception {
        signIn();
        String[] bob = otherUser("Bob");
        String[] cid = otherUser("Cid");
        send(myUuid, bob[1], "Hi Bob");
        send(myUuid, cid[1], "Hi Cid");
        send(bob[0], me, "b1");
        send(bob[0], me, "b2");
        send(cid[0], me, "c1");
        fetch(5);
        ActivityController<ChatList> screen = Robolectric.buildActivity(ChatList.class).setup();
        ListView rows = screen.get().findViewById(R.id.chat_dia_list);
        waitFor(() -> rows.getChildCount() == 2);
        // Cid comes first because "c1" was sent last.
        assertEquals("Cid Other", text(rows.getChildAt(0), R.id.user_name));
        assertEquals("1", text(rows.getChildAt(0), R.id.unread_count)); // own messages never count
        // Bob's b1 and b2 give 2.
        assertEquals("2", text(rows.getChildAt(1), R.id.unread_count));

        // The list is paused while Bob's conversation is open in front of it.
        screen.pause();
        ListView conversation = open(bob[1]).findViewById(R.id.chat_details_list);
        send(bob[0], me, "b3");
        fetch(6);
        waitFor(() -> conversation.getAdapter().getCount() == 4); // b3 came into the open conversation: read
        screen.resume();
        // Bob moves to the top with "b3". Opening his conversation leaves him no badge, while Cid
        // keeps 1.
        waitFor(() -> "b3".equals(text(rows.getChildAt(0), R.id.content_text)));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.unread_count).getVisibility());
        assertEquals("1", text(rows.getChildAt(1), R.id.unread_count));
    }

    @Test
    public void groupChatShowsItsLatestMessageInTheList() throws Exception {
        signIn();
        String[] bob = otherUser("Bob");
        String[] cid = otherUser("Cid");
        int b = Integer.parseInt(bob[1]), c = Integer.parseInt(cid[1]);
        // The members are the user, Bob and Cid, as numeric ids.
        List<Integer> members = List.of(Integer.parseInt(me), b, c);
        send(myUuid, bob[1], "Hi Bob");
        // Cid, whom this device has not met yet, joins Bob's group, and later sends it a message without text.
        server.groupMessage(7, "Hikers", b, members, c, null,
                "{\"USER\":\"" + c + "\",\"USERNAME\":\"Cid Other\",\"TEXTCODE\":\"MESSENGER_JOIN_GROUP\"}");
        server.groupMessage(7, "Hikers", b, members, b, "Hi all", null);
        server.groupMessage(7, "Hikers", b, members, c, "", null);
        // Four messages: the user's "Hi Bob" plus the three group messages.
        fetch(4);
        ActivityController<ChatList> screen = Robolectric.buildActivity(ChatList.class).setup();
        ListView rows = screen.get().findViewById(R.id.chat_dia_list);
        waitFor(() -> rows.getChildCount() == 2);
        // The group is row 0 because its messages came last. Its last message has empty text, so
        // the row shows no content but still a time.
        View group = rows.getChildAt(0);
        assertEquals("Hikers", text(group, R.id.user_name));
        assertEquals("", text(group, R.id.content_text));
        assertTrue(text(group, R.id.last_seen).matches("\\d\\d:\\d\\d[AP]M"));
        assertEquals("Hi Bob", text(rows.getChildAt(1), R.id.content_text));
        // drawn into the row that showed Bob's chat
        assertEquals("", text(rows.getAdapter().getView(0, rows.getChildAt(1), rows), R.id.content_text));
    }

    @Test
    public void unreachableServerLeavesChatsAsTheyWere() throws Exception {
        signIn();
        // Both tasks must still finish. Any exception they throw off the main thread fails the
        // test through noCrashes.
        AppSession.setStringPref(app, "DYNAMIC_URL", "http://127.0.0.1:1"); // nothing listens there
        AsyncTask unlock = new AppSession.ActivateChatTask(app).execute(new String[]{"2"});
        AsyncTask images = new AppSession.UserImageTask(app).execute(new String[]{"2"});
        waitFor(() -> unlock.getStatus() == AsyncTask.Status.FINISHED && images.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void aBatchPlacesAMessageOlderThanThoseShownFirst() {
        // Only the adapter is used here; the list passed to its constructor is the one that
        // addMessages changes.
        ArrayList shown = new ArrayList(), batch = new ArrayList();
        // Messages 5 and 9 are already shown; 3 arrives in the batch.
        for (int id : new int[]{5, 9, 3}) {
            ContentValues message = new ContentValues();
            message.put("_messageID", id);
            (id == 3 ? batch : shown).add(message);
        }
        new ChatMessagesAdapter(app, shown).addMessages(batch);
        // The batch's older message goes first, giving ascending _messageID: 3, 5, 9.
        assertEquals("[_messageID=3, _messageID=5, _messageID=9]", shown.toString());
    }
}
