/*
 * Closes the search panel on click by delegating to MainActivity.hideSearchLayout for the owning
 * activity.
 */
package ralvilin.popup.main;

import android.view.View;

final class ClearSearchClickListener implements View.OnClickListener {
	final MainActivity activity;

	ClearSearchClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		MainActivity.hideSearchLayout(activity);
	}
}
