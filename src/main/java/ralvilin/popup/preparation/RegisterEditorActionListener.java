package ralvilin.popup.preparation;

import android.view.KeyEvent;
import android.widget.TextView;

final class RegisterEditorActionListener implements TextView.OnEditorActionListener
{
	final RegisterActivity activity;
	
	RegisterEditorActionListener(RegisterActivity activity)
	{
		this.activity = activity;
	}
	
	public final boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
	{
		if (i == 6)
		{
			activity.submitRegistration();
		}
		return false;
	}
}
