package ralvilin.popup.main;

import android.view.View;

import ralvilin.popup.R;

final class MenuClickListener implements View.OnClickListener {
    final MainMenuActivity activity;

    MenuClickListener(MainMenuActivity mainMenuActivity) {
        this.activity = mainMenuActivity;
    }

    @Override
    public final void onClick(View view) {
        // showContent runs on every click, before the id is checked.
        this.activity.showContent();
        if (view.getId() == R.id.menu_settings_btn) {
            ralvilin.popup.function.AppSession.openUrl("popup://settings", this.activity.context, null);
        } else if (view.getId() == R.id.menu_profile_btn) {
            ralvilin.popup.function.AppSession.openUrl("popup://profileEdit", this.activity.context, null);
        } else if (view.getId() == R.id.menu_pop_requests_btn) {
            ralvilin.popup.function.AppSession.openUrl("popup://invitations", this.activity.context, null);
        } else if (view.getId() == R.id.menu_my_pops_btn) {
            ralvilin.popup.function.AppSession.openUrl("popup://mypops", this.activity.context, null);
        } else if (view.getId() == R.id.menu_store_btn) {
            ralvilin.popup.function.AppSession.openUrl("popup://store", this.activity.context, null);
        } else if (view.getId() == R.id.menu_invite_btn) {
            this.activity.fbInvite();
        } else if (view.getId() == R.id.menu_message_btn) {
            // A view with any other id only closes the menu.
            ralvilin.popup.function.AppSession.openUrl("popup://messages", this.activity.context, null);
        }
    }
}
