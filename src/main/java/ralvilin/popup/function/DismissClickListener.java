/*
 * Hides the earn-points banner on tap, then cancels the session's hide runnable still queued on
 * the tapped view's grandparent, so it no longer runs later.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    
    final AppSession session;
    private final Context context;

    DismissClickListener(AppSession session, Context context) {
        this.session = session;
        this.context = context;
    }

    @Override
	public void onClick(View v) {
		this.session.hideEarnPointsBanner(this.context);
		((View) v.getParent().getParent()).removeCallbacks(this.session.hideRunnable);
	}
}
