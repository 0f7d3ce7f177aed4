/*
 * Dialog button handler that passes the ContentValues given at construction to
 * ProfileActivity.submitSignUp. The values are held by reference, so whatever they contain at
 * click time is what gets submitted.
 */
package ralvilin.popup.preparation;

import android.content.ContentValues;
import android.content.DialogInterface;

final class ProfileConfirmListener implements DialogInterface.OnClickListener
{
	final ProfileActivity activity;
	private final ContentValues values;
	
	ProfileConfirmListener(ProfileActivity activity, ContentValues values)
	{
		this.activity = activity;
		this.values = values;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.submitSignUp(values);
	}
}
