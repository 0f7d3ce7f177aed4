/*
 * Bridges a click to MainActivity's static expandUserInfo, looking up the target view by id on
 * every click rather than caching it, so it follows the current layout.
 */
package ralvilin.popup.main;

import android.view.View;

import ralvilin.popup.R;

final class ExpandUserInfoClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    ExpandUserInfoClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Always extends the userInfoExtendClickZone view, whichever view was clicked.
     */
    @Override
    public final void onClick(View v) {
        MainActivity.expandUserInfo(this.mainActivity, this.mainActivity.findViewById(R.id.userInfoExtendClickZone));
    }
}
