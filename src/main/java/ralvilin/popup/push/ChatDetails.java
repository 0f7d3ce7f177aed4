/*
 * Shows one chat's stored messages in a ListView, reading them from the local ChatDatabase in
 * background tasks. On opening or refreshing, the newest messages are loaded, and older pages are
 * loaded when the list comes to rest at its top. `messages` holds the rows in the order shown and
 * is re-read from the adapter's getItems() after each change. The helper classes in this package
 * read and write its package-private fields, such as the scroll flags, `followLatest`, `listView`
 * and `contentView`. ChatDetailsStateListener drives later refreshes through
 * refreshTitleAndMessages.
 */
package ralvilin.popup.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ChatDatabase;
import ralvilin.popup.function.ChatMessagesAdapter;
import ralvilin.popup.function.PopupBaseActivity;
import ralvilin.popup.function.TitleBarView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatDetails extends PopupBaseActivity implements AbsListView.OnScrollListener{
    /**
     * Session object taken in onCreate; LockedButtonListener also uses it to run server actions.
     */
    AppSession appHelper = null;
    private String chatId = null;
    /**
     * Index 0 is the oldest row shown and is the anchor for paging back; the last row is the
     * anchor for loading newer ones.
     */
    ArrayList messages = null;
    /**
     * Set only when the chat extra carries a non-empty value; ChatDetailsStateListener sets it to
     * null on dismiss.
     */
    String lockedJsonStr;
    View contentView;
    Context context;
    ListView listView;
    /**
     * Chat row from the "chat_cv" extra; this class reads refType, refID, _chatID and
     * lockedJsonStr from it.
     */
    ContentValues chatValues;

    /**
     * Set by ChatDetailsTouchListener and read and cleared by LayoutChangeListener.
     */
    boolean followLatest = false;
    /**
     * Once true, it is never reset in this class, so paging back stops for the life of the screen.
     */
    private boolean noMoreHistory = false;
    /**
     * Stops a second older-page load from starting while one is running.
     */
    private boolean isLoadingHistory;
    private boolean isAtTop = false;
    boolean isAtBottom = false;

    /**
     * Kept so that a refresh starts only when no load of newest messages is running.
     */
    private LoadLatestMessagesTask messageTask;

    private ChatDatabase chatDatabase;


    /**
     * refType 0 takes the title from the user row, and 1 from the group row; any other value keeps
     * the current title. Calls made while a load is still running are dropped, not queued.
     */
    public final void refreshTitleAndMessages() {
        if (chatValues.getAsInteger("refType")==0) {
        ContentValues userDetails = chatDatabase.getUser(chatDatabase.getReadableDatabase(),
                chatValues.getAsString("refID"));
            ((TitleBarView) findViewById(R.id.title_bar_view)).setTitle(userDetails.getAsString("userName"));
        } else if (chatValues.getAsInteger("refType")==1) {
            ContentValues group = chatDatabase.getGroup(chatDatabase.getReadableDatabase(),
                    chatValues.getAsString("refID"));
            ((TitleBarView) findViewById(R.id.title_bar_view)).setTitle(group.getAsString("groupName"));
        }
        // Check for new messages.
        if (messageTask == null || messageTask.getStatus() == AsyncTask.Status.FINISHED) {
            // An AsyncTask instance can run only once, so each refresh creates a new one.
            messageTask = new LoadLatestMessagesTask();
            messageTask.execute();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopups = false;
        contentView=View.inflate(this, R.layout.chat_details, null);
        setContentView(contentView);

        // Touching the input field while the list is at its bottom asks for a scroll to the newest
        // row on the next layout.
        findViewById(R.id.private_chat_submit_text).setOnTouchListener(new ChatDetailsTouchListener(this));

        final Intent intent = getIntent();
        context = this;
        chatValues = intent.getExtras().getParcelable("chat_cv");
        appHelper = AppSession.getInstance(this);

        chatDatabase = new ChatDatabase(this, AppSession.databaseName);

        if (chatValues != null) {
            // The locked button stays hidden unless the chat carries a non-empty lockedJsonStr.
            if (chatValues.containsKey("lockedJsonStr")&&!TextUtils.isEmpty(chatValues.getAsString("lockedJsonStr"))) {
                lockedJsonStr = chatValues.getAsString("lockedJsonStr");
                findViewById(R.id.lockedBtn).setOnClickListener(new LockedButtonListener(this));
                findViewById(R.id.lockedBtn).setVisibility(View.VISIBLE);
            }
            chatId = chatValues.getAsString("_chatID");
            // LoadLatestMessagesTask.onPostExecute repeats the same status update after each load.
            ChatDatabase.updateRecordStatus(chatDatabase.getWritableDatabase(), chatId,
                    "4", "5");
        }

        // This list is handed to the adapter, so the adapter starts with the same rows.
        messages = new ArrayList();

        listView = (ListView) findViewById(R.id.chat_details_list);
        listView.setDividerHeight(0);
        ChatMessagesAdapter messagesAdapter = new ChatMessagesAdapter(context, messages);
        listView.setAdapter(messagesAdapter);
        ChatDetailsActionHandler actionHandler = new ChatDetailsActionHandler(this);

        // `listener` belongs to the base activity. This one refreshes on confirm, and on dismiss
        // it clears the list before refreshing.
        listener = new ChatDetailsStateListener(this);
        appHelper.setCallback(actionHandler);
        listView.setOnScrollListener(this);

        // `messages` is still empty here, so the first load reads the latest 10 rows.
        refreshTitleAndMessages();

        // An optional server payload is run once on opening; malformed JSON is only logged.
        if(intent.getExtras().containsKey("generalJsonString")){
            String generalJSON = intent.getExtras().getString("generalJsonString");
            try {
                JSONObject serverJSON = new JSONObject(generalJSON);
                appHelper.handleServerAction(context, context, serverJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutChangeListener(this));
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves focus to the title bar, so the input field does not hold it when the screen
        // resumes.
        findViewById(R.id.title_bar_view).requestFocusFromTouch();
        findViewById(R.id.title_bar_view).requestFocus();
    }

    /**
     * For example, first visible row 5, 10 visible rows and 15 in total give at-bottom. An empty
     * list counts as both top and bottom.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0)
            isAtTop = true;
        else
            isAtTop = false;

        if (firstVisibleItem + visibleItemCount == totalItemCount)
            isAtBottom = true;
        else
            isAtBottom = false;
    }

    /**
     * Loads only when scrolling stops at the top, history is not used up, and no older load is
     * already running.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if (this.isAtTop && !noMoreHistory && !isLoadingHistory) {
                // Set before execute, so another idle event cannot start a second load in the
                // meantime.
                isLoadingHistory = true;
                new LoadOlderMessagesTask().execute();
            }
        }
    }

    @Override
    public void onStop () {
        super.onStop();
    }


    public void privateChatSubmitOnClick(View view) {
        EditText messageBoard = (EditText) findViewById(R.id.private_chat_submit_text);
        // Empty text is ignored; text made only of spaces is still sent.
        if(!messageBoard.getText().toString().equals(""))
        {
            final String body = messageBoard.getText().toString();

            ContentValues messageCV = new ContentValues();
            // Sender id comes from the "userid" preference, and is null if it was never stored.
            messageCV.put("senderID", AppSession.getStringPref(this, "userid", null));
            messageCV.put("chatID", chatId);
            messageCV.put("content", body);
            // Status "1" is what LoadLatestMessagesTask.onPreExecute looks for when it drops rows
            // to re-read.
            messageCV.put("status", "1");
            // The id is one past the highest stored id; for example, a last id of 41 gives 42.
            messageCV.put("_messageID",
                    chatDatabase.getLastMessageId(chatDatabase.getReadableDatabase()) + 1);
            chatDatabase.insertRecord(chatDatabase.getWritableDatabase(), messageCV);
            ((ChatMessagesAdapter)((ListView)findViewById(R.id.chat_details_list)).getAdapter())
                    .addMessage(messageCV);

            ((ChatMessagesAdapter)((ListView)findViewById(R.id.chat_details_list)).getAdapter()).
                    notifyDataSetChanged();
            messages = ((ChatMessagesAdapter)((ListView)findViewById(R.id.chat_details_list)).getAdapter())
                    .getItems();
            // Posted so the selection is made after the list has taken in the new row.
            listView.post(new ScrollToBottom(this));
            AppSession.fetchMessengerUpdates(context);

            messageBoard.setText("");
        }
    }

    /**
     * Not private, because ScrollToBottomAfterLoad holds the task and reaches the activity through
     * `chatDetails`.
     */
    final class LoadLatestMessagesTask extends AsyncTask {
        final ChatDetails chatDetails = ChatDetails.this;

        protected void onPreExecute() {
            // Drops the first message with status "1" (as set on send) and every message after it,
            // then one more. Records after the last remaining id are re-read, so they are not
            // shown twice. Done here, on the UI thread, as the list is the adapter's.
            if (messages.size() != 0) {
                // Example: statuses 4, 4, 1, 4 drop the last two rows, then one more, which leaves
                // the first row as the anchor.
                boolean foundUnsent = false;
                ArrayList notSent = new ArrayList();
                for (int i = 0; messages.size() > (i); i++) {
                    ContentValues message = (ContentValues) messages.get(i);
                    if (message.getAsString("status").equals("1"))
                        foundUnsent = true;
                    if (foundUnsent)
                        notSent.add(message);
                }
                messages.removeAll(notSent);
                // Guards the extra removal when every row was dropped.
                if (messages.size() > 0)
                    messages.remove(messages.size()-1);
                ((ChatMessagesAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }

        protected final Object doInBackground(Object... p) {
            // A refresh that leaves the list empty loads the latest 10, as on opening.
            if (messages.size() != 0) {
                // The anchor is the newest row left, and its own chatID is used rather than the
                // one in chatValues.
                ContentValues message = (ContentValues) messages.get
                        (messages.size() - 1);
                ArrayList latestMessages = chatDatabase.getRecords(chatDatabase.getReadableDatabase(),
                        message.getAsString("chatID"), false, message.getAsString("_messageID"), true, 0);
                return latestMessages;
            } else {
                ArrayList latestMessages = chatDatabase.getRecords(chatDatabase.getReadableDatabase(),
                        chatValues.getAsString("_chatID"), false, "0", false, 10);
                // Reversed so the new rows follow the order that LoadOlderMessagesTask also
                // produces. null when the chat has no messages yet.
                if (latestMessages != null)
                    Collections.reverse(latestMessages);
                return latestMessages;
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected final void onPostExecute(Object res) {
            ArrayList latestMessages = (ArrayList) res;
            ChatDatabase.updateRecordStatus(chatDatabase.getWritableDatabase(), chatId, "4", "5");
            // A null result leaves the list as it was, but the list is still notified and
            // scrolled.
            if (latestMessages != null)
                ((ChatMessagesAdapter)((ListView)findViewById(R.id.chat_details_list)).getAdapter())
                        .addMessages(latestMessages);
            ((ChatMessagesAdapter)((ListView)findViewById(R.id.chat_details_list)).getAdapter()).
                    notifyDataSetChanged();
            messages = ((ChatMessagesAdapter)((ListView)findViewById(R.id.chat_details_list)).getAdapter())
                    .getItems();
            // Posted so the scroll happens after the list has laid out the added rows.
            listView.post(new ScrollToBottomAfterLoad(this));
        }
    }

    // LoadOlderMessagesTask loads older messages from chat history,
    // as the user scrolls up in the chat list.
    private final class LoadOlderMessagesTask extends AsyncTask {
        protected final Object doInBackground(Object... p) {
            // Takes the oldest row shown and reads up to 10 rows before its id.
            ContentValues message = (ContentValues)
                    messages.get(0);
            ArrayList olderMessages = chatDatabase.getRecords(chatDatabase.getReadableDatabase(),
                    chatId, true, message.getAsString("_messageID"), false, 10);
            return olderMessages;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected final void onPostExecute(Object res) {
            ArrayList olderMessages = (ArrayList) res;

            // On null, isLoadingHistory stays true; noMoreHistory alone then blocks further loads.
            if (olderMessages == null)
                noMoreHistory = true;
            else {
                // Counted before inserting. After 10 rows are added in front, the former top row
                // sits at index 10, so the view stays where it was instead of jumping.
                final int previousTopRow = olderMessages.size();
                // Reversed so the added rows match the oldest-first order of the list.
                Collections.reverse(olderMessages);
                messages.addAll(0, olderMessages);
                ((ChatMessagesAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.setSelectionFromTop(previousTopRow, 0);
                isLoadingHistory = false;
            }
        }
    }

}
