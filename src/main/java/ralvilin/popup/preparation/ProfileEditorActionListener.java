/*
 * Saves the profile when the keyboard's Done action fires. Returning false leaves the event
 * unconsumed, so the framework's default Done handling still runs after saveProfile.
 */
package ralvilin.popup.preparation;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ProfileEditorActionListener implements TextView.OnEditorActionListener
{
	final ProfileActivity activity;
    
    ProfileEditorActionListener(ProfileActivity activity)
    {
    	this.activity = activity;
    }
	
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			activity.saveProfile();
		}
		return false;
	}
}
