/*
 * Posted by LayoutChangeListener when the keyboard shows and followLatest is set. It selects the
 * last row later, from the list's message queue, not inside the layout callback.
 */
package ralvilin.popup.push;

import ralvilin.popup.function.ChatMessagesAdapter;

final class ScrollToBottomOnLayout implements Runnable {
    final LayoutChangeListener layoutListener;

    ScrollToBottomOnLayout(LayoutChangeListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    public final void run() {
        this.layoutListener.chatDetails.listView.setSelection((((ChatMessagesAdapter) this.layoutListener.chatDetails.listView.getAdapter()).getCount() - 1));
    }
}
