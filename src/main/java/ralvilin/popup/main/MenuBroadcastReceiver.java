/*
 * Dispatches the menu screen's four broadcast actions. Chat refreshed confirms the chat listener
 * and reloads badges, chat active dismisses it, menu refresh reloads badges, and push receive
 * shows an earn-points message.
 */
package ralvilin.popup.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MenuBroadcastReceiver extends BroadcastReceiver {
    final MainMenuActivity activity;

    MenuBroadcastReceiver(MainMenuActivity mainMenuActivity) {
        this.activity = mainMenuActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("ralvilin.livechat.refreshed")) {
            // chatListener starts as null; without a listener, a chat refresh only reloads the
            // badges.
            if (this.activity.chatListener != null) {
                this.activity.chatListener.onConfirm();
            }
            this.activity.loadBadgeCounts();

        } else if (action.equals("ralvilin.livechat.active")) {
            if (this.activity.chatListener != null) {
                this.activity.chatListener.onDismiss();
            }

        } else if (action.equals("ralvilin.menu.refresh")) {
            this.activity.loadBadgeCounts();

        } else if (action.equals("ralvilin.push.receive")) {
            // nextPageURL is optional, and null is passed when the extras lack it.
            this.activity.utils.showEarnPoints(this.activity, intent.getExtras().getString("message"),
                    intent.getExtras().containsKey("nextPageURL") ? intent.getExtras().getString("nextPageURL") : null);
        }

    }
}
