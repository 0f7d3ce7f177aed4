/*
 * When the input field is touched while the chat list shows its last row, the screen is marked to
 * follow the newest message. It returns false, so the touch still reaches the field.
 */
package ralvilin.popup.push;

import android.view.MotionEvent;
import android.view.View;

final class ChatDetailsTouchListener implements View.OnTouchListener {
    final ChatDetails chatDetails;

    ChatDetailsTouchListener(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        if (this.chatDetails.isAtBottom)
            this.chatDetails.followLatest = true;
        return false;
    }
}
