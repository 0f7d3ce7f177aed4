/*
 * Click handler that opens MainActivity's menu through showMenu; which view was clicked is
 * ignored.
 */
package ralvilin.popup.main;

import android.view.View;

final class MainMenuClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    MainMenuClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        this.mainActivity.showMenu();
    }
}
