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
	
	public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
	{
		if (i == EditorInfo.IME_ACTION_DONE)
		{
			activity.saveProfile();
		}
		return false;
	}
}
