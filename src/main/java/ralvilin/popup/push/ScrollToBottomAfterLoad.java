/*
 * Posted by LoadLatestMessagesTask.onPostExecute to select the last adapter row, reaching the
 * activity through the task's chatDetails field.
 */
package ralvilin.popup.push;

import ralvilin.popup.function.ChatMessagesAdapter;

final class ScrollToBottomAfterLoad implements Runnable {
    final ChatDetails.LoadLatestMessagesTask loadTask;

    ScrollToBottomAfterLoad(ChatDetails.LoadLatestMessagesTask loadTask) {
        this.loadTask = loadTask;
    }

    public final void run() {
        loadTask.chatDetails.listView.setSelection((((ChatMessagesAdapter) loadTask.chatDetails.listView.getAdapter()).getCount() - 1));
    }
}
