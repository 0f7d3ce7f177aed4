package ralvilin.popup.main;

import android.view.View;

import ralvilin.popup.function.AppSession;

final class MyPopsAddClickListener implements View.OnClickListener {
    final MyPopsActivity myPopsActivity;

    MyPopsAddClickListener(MyPopsActivity myPopsActivity) {
        this.myPopsActivity = myPopsActivity;
    }

    @Override
    public final void onClick(View v) {
        if (AppSession.isProfileComplete(this.myPopsActivity.context)) {
            // null values, unlike an item tap, which passes the chosen pop.
            AppSession.openUrl("popup://addpop", this.myPopsActivity.context, null);
        } else {
            this.myPopsActivity.helper.loadUserProfile(this.myPopsActivity.context, this.myPopsActivity);
        }
    }
}
