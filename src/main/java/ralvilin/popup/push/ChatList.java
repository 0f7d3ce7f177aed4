/*
 * Lists every chat from the local ChatDatabase and opens ChatDetails for a tapped row. A
 * background task reloads the rows on create, on each resume, and when the session listener
 * confirms. Each load replaces the contents of the single `chats` list that the adapter displays.
 */
package ralvilin.popup.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;
import ralvilin.popup.function.ChatDatabase;
import ralvilin.popup.function.ChatListAdapter;
import ralvilin.popup.function.PopupBaseActivity;

import java.util.ArrayList;

public class ChatList extends PopupBaseActivity {

    private ChatListAdapter chatListAdapter;
    private ArrayList chats;

    private ListView chatListView;

    private ChatDatabase chatDatabase;

    private Context context;

    /**
     * Set as the base activity's `listener` in onCreate; a confirm reloads the chats.
     */
    private AppSession.ChatActionListener chatListListener = new ChatListStateListener(this);

    public final void loadChats() {
        if (chatDatabase != null)
            new LoadChatsTask().execute();
    }

    public void contentOnClick(View v) {
        String title = ((TextView)v.findViewById(R.id.user_name)).getText().toString();

        // The row view's tag must hold the row's index in `chats`.
        int position = Integer.valueOf(v.getTag().toString());
        final ContentValues chatValues = (ContentValues) chats.get(position);
        // unread is set to 0 on the in-memory row that travels in the "chat_cv" extra, which
        // ChatDetails.onCreate reads.
        chatValues.put("unread", 0);
        final Intent intent = new Intent(ChatList.this, ChatDetails.class);
        intent.putExtra("chat_cv", chatValues);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    public void toChatContentOnClick(View view) {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPopups = false;

        setContentView(R.layout.chat_list);

        context = this;

        chatDatabase = new ChatDatabase(this, AppSession.databaseName);

        chats = new ArrayList();
        chatListAdapter = new ChatListAdapter(this, chats);

        chatListView = (ListView) findViewById(R.id.chat_dia_list);

        chatListView.setAdapter(chatListAdapter);

        AppSession.fetchUserProfileImages(this);

        listener = chatListListener;

        loadChats();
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
        // Also runs right after onCreate, so the list is reloaded each time the screen returns,
        // for example after leaving ChatDetails.
        loadChats();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    private final class LoadChatsTask extends AsyncTask {
        protected final Object doInBackground(Object... p) {
            ArrayList allChats = chatDatabase.getAllChats(chatDatabase.getReadableDatabase());
            return isCancelled() ? null : allChats;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected final void onPostExecute(Object result) {
            ArrayList allChats = (ArrayList) result;
            // A null result keeps the rows already shown.
            if (allChats != null) {
                // Filled in place so the adapter keeps working on the same list object.
                chats.clear();
                chats.addAll(allChats);
                chatListAdapter.notifyDataSetChanged();
            }
        }
    }

}
