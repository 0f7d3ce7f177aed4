/*
 * Sets the given view to GONE when its animation ends, so a hide animation leaves the view out of
 * layout rather than merely invisible; start and repeat events are ignored.
 */
package ralvilin.popup.function;

import android.view.View;
import android.view.animation.Animation;

final class HideAnimationListener implements Animation.AnimationListener {

    final AppSession session;
    private final View view;

    HideAnimationListener(AppSession session, View view) {
        this.session = session;
        this.view = view;
    }

    @Override
	public void onAnimationEnd(Animation animation) {
		this.view.setVisibility(View.GONE);
	}

    @Override
	public void onAnimationRepeat(Animation animation) {}

    @Override
	public void onAnimationStart(Animation animation) {}
}
