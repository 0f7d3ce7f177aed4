/*
 * Handles the result of a game request dialog: on success it joins the recipient IDs, shows an
 * invited banner, sends the invitation through the activity's utils and makes the banner
 * dismissible, while cancel and error are ignored.
 */
package ralvilin.popup.main;

import android.text.TextUtils;
import android.view.View;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.GameRequestDialog;

import java.util.List;

final class GameRequestCallback implements FacebookCallback {
	final MainMenuActivity activity;

	GameRequestCallback(MainMenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel() {}

	@Override
	public final void onError(FacebookException exception) {}

	@Override
	public final void onSuccess(Object result) {
		String recipients = null;
		List requestRecipients = ((GameRequestDialog.Result) result).getRequestRecipients();
		// Builds a comma-separated list, e.g. ["a","b"] gives "a,b"; while the list so far is
		// empty, the next ID replaces it instead of being appended.
		for (int i = 0; requestRecipients.size() > i; i++)
			if (TextUtils.isEmpty(recipients))
				recipients = (String) requestRecipients.get(i);
			else
				recipients = new StringBuilder(String.valueOf(recipients)).append(",").append((String) requestRecipients.get(i)).toString();
		if (!TextUtils.isEmpty(recipients)) {
			View view = AppSession.showSuccessBanner(activity.context, AppSession.getStringRes(activity.context, R.string.invited));
			activity.utils.inviteFriends(activity.context, recipients);
			// The dismiss listener and the scheduled hide are set up only when a banner view was
			// returned.
			if (view != null) {
				view.setOnClickListener(new DismissClickListener(this));
				activity.scheduleBannerHide();
			}
		}
	}
}
