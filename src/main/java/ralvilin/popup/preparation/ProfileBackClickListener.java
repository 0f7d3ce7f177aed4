/*
 * Closes ProfileActivity with finish on any click, with no prompt and no saving.
 */
package ralvilin.popup.preparation;

import android.view.View;

final class ProfileBackClickListener implements View.OnClickListener
{
	final ProfileActivity activity;
    
    ProfileBackClickListener(ProfileActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View view)
	{
		activity.finish();
	}
}
