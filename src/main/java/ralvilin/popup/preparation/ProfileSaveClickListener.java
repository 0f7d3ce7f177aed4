/*
 * Saves the profile on click only while ProfileActivity.hasName is true. Otherwise the click is
 * silently ignored.
 */
package ralvilin.popup.preparation;

import android.view.View;

final class ProfileSaveClickListener implements android.view.View.OnClickListener
{
	final ProfileActivity activity;
    
    ProfileSaveClickListener(ProfileActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View view)
	{
		if (activity.hasName)
		{
			activity.saveProfile();
		}
	}
}
