/*
 * Posted to the ChatDetails list after a send; selects the last row at count minus one, for
 * example index 11 of 12 items.
 */
package ralvilin.popup.push;

import ralvilin.popup.function.ChatMessagesAdapter;

final class ScrollToBottom implements Runnable {
    final ChatDetails chatDetails;

    ScrollToBottom(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }

    public final void run() {
        chatDetails.listView.setSelection((((ChatMessagesAdapter) chatDetails.listView.getAdapter()).getCount() - 1));
    }
}
