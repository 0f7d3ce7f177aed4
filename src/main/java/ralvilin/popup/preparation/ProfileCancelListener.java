/*
 * Dialog button handler for ProfileActivity that does nothing when pressed and never calls back
 * into the activity.
 */
package ralvilin.popup.preparation;

import android.content.DialogInterface;

final class ProfileCancelListener implements DialogInterface.OnClickListener
{
	final ProfileActivity activity;
    
    ProfileCancelListener(ProfileActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
