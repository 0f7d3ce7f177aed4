/*
 * Closes RegisterActivity with finish on any click, with no check or prompt first.
 */
package ralvilin.popup.preparation;

import android.view.View;

final class RegisterBackClickListener implements View.OnClickListener
{
	final RegisterActivity activity;
    
    RegisterBackClickListener(RegisterActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View view)
	{
		activity.finish();
	}
}
