/*
 * Forwards each badge count from MainMenuActivity's BadgeCountListener callback to MainActivity's
 * title bar view as its total badge.
 */
package ralvilin.popup.main;

import ralvilin.popup.R;
import ralvilin.popup.function.TitleBarView;

final class MainBadgeListener implements MainMenuActivity.BadgeCountListener {
    final MainActivity mainActivity;

    MainBadgeListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onBadgeCountChanged(int count) {
        ((TitleBarView) this.mainActivity.findViewById(R.id.title_bar_view)).setTotalBadge(count);
    }
}
