/*
 * Bridges a view click to MainActivity's static closeUserInfo, holding only the activity reference
 * needed for the call; the listener keeps no other state.
 */
package ralvilin.popup.main;

import android.view.View;

final class CollapseUserInfoClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    CollapseUserInfoClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Forwards the clicked view to MainActivity.closeUserInfo.
     */
    @Override
    public final void onClick(View v) {
        MainActivity.closeUserInfo(this.mainActivity, v);
    }
}
