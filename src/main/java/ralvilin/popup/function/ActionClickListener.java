/*
 * Handles a press on an alert dialog's button, choosing the outcome from the values captured at
 * construction. A non-null url always wins over action. Otherwise, action picks one of four
 * outcomes: activate the locked chat, show a follow-up alert parsed from JSON, close the target,
 * or open action as a link.
 */
package ralvilin.popup.function;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

final class ActionClickListener implements DialogInterface.OnClickListener {

    final AppSession session;
    private final String action;
    private final Context context;
    private final String url;
    private final Object target;

    ActionClickListener(AppSession session, String url, Context context, Object target, String action) {
        this.session = session;
        this.url = url;
        this.context = context;
        this.target = target;
        this.action = action;
    }

    @Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.url != null) {
			AppSession.closeAndNavigate(this.context, this.target, this.url);
		} else if (this.action != null) {
			if (this.action.equalsIgnoreCase("pop://activatechatroom")) {
				if (AppSession.lockedChatSenderId != null) {
					AppSession.activateChat(this.context, AppSession.lockedChatSenderId);
				}
				// Cleared on every press of this button, whether or not a chat was activated, so a
				// later press finds no sender.
				AppSession.lockedChatSenderId = null;
			} else if (this.action.startsWith("{")) {
				try {
					this.session.showAlertFromJson(this.context, new JSONObject(this.action), this.target);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			} else if (this.action.equals("back")) {
				// A fragment target is removed through the context's support fragment manager, so
				// the context must then be a FragmentActivity; an Activity target is finished; any
				// other target is left alone.
				if (this.target instanceof android.support.v4.app.Fragment) {
					((android.support.v4.app.FragmentActivity) this.context).getSupportFragmentManager().beginTransaction().remove((android.support.v4.app.Fragment) this.target).commit();
				} else if (this.target instanceof Activity) {
					((Activity) this.target).finish();
				}
			} else {
				AppSession.openUrl(this.action, this.context, null);
			}
		}
	}
}
