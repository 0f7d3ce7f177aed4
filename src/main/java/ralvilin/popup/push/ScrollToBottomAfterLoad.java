package ralvilin.popup.push;

import ralvilin.popup.function.ChatMessagesAdapter;

/**
 * Selects the last row after LoadLatestMessagesTask adds rows. Reaches the activity through the
 * task.
 */
final class ScrollToBottomAfterLoad implements Runnable {
    final ChatDetails.LoadLatestMessagesTask historyTask;

    ScrollToBottomAfterLoad(ChatDetails.LoadLatestMessagesTask historyTask) {
        this.historyTask = historyTask;
    }

    public final void run() {
        historyTask.chatDetails.listView.setSelection((((ChatMessagesAdapter) historyTask.chatDetails.listView.getAdapter()).getCount() - 1));
    }
}
