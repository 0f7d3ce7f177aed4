/*
 * Submits the registration when the keyboard's Done action fires. It calls submitRegistration
 * without the canSubmit check that the submit button applies. Returning false keeps the
 * framework's default Done handling.
 */
package ralvilin.popup.preparation;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class RegisterEditorActionListener implements TextView.OnEditorActionListener
{
	final RegisterActivity activity;
	
	RegisterEditorActionListener(RegisterActivity activity)
	{
		this.activity = activity;
	}
	
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			activity.submitRegistration();
		}
		return false;
	}
}
