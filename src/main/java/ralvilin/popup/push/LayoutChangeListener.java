/*
 * On each layout of the ChatDetails content, if the root view is more than 100 pixels taller than
 * the content and followLatest is set, a scroll to the newest row is posted.
 */
package ralvilin.popup.push;

import android.view.ViewTreeObserver;

final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ChatDetails chatDetails;

    LayoutChangeListener(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }

    public final void onGlobalLayout() {
        // A large height difference means the soft keyboard is shown.
        int heightDiff = this.chatDetails.contentView.getRootView().getHeight() - this.chatDetails.contentView.getHeight();
        if (heightDiff > 100) {
            // Returns before the flag is cleared, but the flag is already false on this path.
            if (!this.chatDetails.followLatest)
                return;
            this.chatDetails.listView.post(new ScrollToBottomOnLayout(this));
        }
        // Cleared after any other layout, so one touch at the bottom affects only the next layout
        // pass.
        this.chatDetails.followLatest = false;
    }
}
