/*
 * Opens the search panel, focuses its text field and forces the soft keyboard up.
 */
package ralvilin.popup.main;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class ShowKeyboardClickListener implements View.OnClickListener {
	final MainActivity activity;

	ShowKeyboardClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.searchLayout.setVisibility(View.VISIBLE);
		// Focus goes to the field first; the toggle then uses SHOW_FORCED, so the keyboard stays
		// open until the user closes it explicitly.
		activity.searchEditText.requestFocus();
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(
                activity.searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0
        );
	}
}
