/*
 * Links AppSession chat actions to an open ChatDetails. A confirm reloads the title and newer
 * messages. A dismiss first empties the list and hides the locked button, then reloads.
 */
package ralvilin.popup.push;

import android.view.View;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class ChatDetailsStateListener implements AppSession.ChatActionListener {
    final ChatDetails chatDetails;

    ChatDetailsStateListener(ChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }

    @Override
    public final void onConfirm() {
        chatDetails.refreshTitleAndMessages();
    }

    @Override
    public final void onDismiss() {
        // With the list empty, the refresh takes the path that reloads the latest 10 rows.
        chatDetails.messages.clear();
        chatDetails.lockedJsonStr = null;
        chatDetails.findViewById(R.id.lockedBtn).setVisibility(View.GONE);
        chatDetails.refreshTitleAndMessages();
    }
}
