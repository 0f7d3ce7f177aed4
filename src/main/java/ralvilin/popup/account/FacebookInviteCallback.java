/*
 * Handles the result of the Facebook game-request dialog opened by StoreActivity.fbInvite. Cancel
 * and error are ignored. On success it joins the recipient ids into one comma-separated string and
 * shows a success banner that hides after ten seconds or when tapped. It then passes the string to
 * AppSession.inviteFriends.
 */
package ralvilin.popup.account;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import ralvilin.popup.R;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.GameRequestDialog;

import java.util.List;

final class FacebookInviteCallback implements FacebookCallback {
	final StoreActivity storeActivity;

	FacebookInviteCallback(StoreActivity storeActivity) {
		this.storeActivity = storeActivity;
	}

	@Override
	public final void onCancel() {

	}

	@Override
	public final void onError(FacebookException exception) {

	}

	@Override
	public final void onSuccess(Object result) {
		// Get the list of recipients from the returned result of the facebook request dialog
		List<String> invitedList = ((GameRequestDialog.Result) result).getRequestRecipients();

		// Build a csv list of fb ids
		String friendsString = null;
		// Ids are joined with commas, for example ["11","22","33"] gives "11,22,33". An empty id
		// leaves the string empty, so the next id starts it without a leading comma.
		for(int i = 0; invitedList.size() > i; i++) {

			if(TextUtils.isEmpty(friendsString)){
				friendsString = invitedList.get(i);
			}else{
				friendsString = friendsString + "," + invitedList.get(i);
			}
		}


		// An empty recipient list leaves friendsString null, so no banner is shown and no invite
		// is sent.
		if(!TextUtils.isEmpty(friendsString)){
			View inviteResult = storeActivity.utils.showSuccessBanner(
					storeActivity.context, storeActivity.utils.getStringRes(storeActivity.context, R.string.invited));

			if (inviteResult != null) {
				inviteResult.setOnClickListener(new InviteDismissListener(this));
				// The handler is shared with StoreActivity.onBackPressed and
				// InviteDismissListener, which clear its pending callbacks to cancel this timed
				// hide.
				if (storeActivity.handler == null) {
					storeActivity.handler = new Handler();
				}
				storeActivity.handler.postDelayed(new HideSucceedRunnable(storeActivity), 10000);
			}
			// Send the list to the external API
			storeActivity.utils.inviteFriends(storeActivity.context, friendsString);
		}
	}
}
