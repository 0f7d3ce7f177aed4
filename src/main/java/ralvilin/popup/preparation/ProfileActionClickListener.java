/*
 * Sends every click on its view to ProfileActivity.showPhotoDialog, whichever view was tapped.
 */
package ralvilin.popup.preparation;

import android.view.View;

final class ProfileActionClickListener implements View.OnClickListener
{
	final ProfileActivity activity;
    
    ProfileActionClickListener(ProfileActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View view)
	{
		activity.showPhotoDialog();
	}
}
