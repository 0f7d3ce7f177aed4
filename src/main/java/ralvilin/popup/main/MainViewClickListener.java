package ralvilin.popup.main;

import android.view.View;

final class MainViewClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    MainViewClickListener(MainActivity mainActivity) {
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
