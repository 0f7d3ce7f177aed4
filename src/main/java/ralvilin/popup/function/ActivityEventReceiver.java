/*
 * Turns app broadcasts into calls on the PopupBaseActivity that owns it. The two livechat actions
 * go to the activity's chat listener, and push messages are shown through the activity's session.
 * It keeps no state of its own; it only reads the activity's listener, showPopups flag and session
 * at the moment a broadcast arrives.
 */
package ralvilin.popup.function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActivityEventReceiver extends BroadcastReceiver {

    final PopupBaseActivity activity;

    ActivityEventReceiver(PopupBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("ralvilin.livechat.refreshed")) {
            if (activity.listener != null) {
                activity.listener.onConfirm();
            }
        } else if (action.equals("ralvilin.livechat.active")) {
            if (activity.listener != null) {
                activity.listener.onDismiss();
            }
        } else if (action.equals("ralvilin.push.receive")) {

            String nextPage = null;
            // The next page is optional and stays null when the push carries no nextPageURL.
            if (intent.getExtras().containsKey("nextPageURL")) {
                nextPage = intent.getExtras().getString("nextPageURL");
            }
            if (activity.showPopups) {
                activity.session.showEarnPoints(activity, intent.getExtras().getString("message"), nextPage);
            } else {
                if (!"popup://messages".equals(nextPage)) {
                    activity.session.showEarnPoints(activity, intent.getExtras().getString("message"), nextPage);
                }
            }
        }
    }
}
