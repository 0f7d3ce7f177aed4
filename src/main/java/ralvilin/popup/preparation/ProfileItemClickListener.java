/*
 * Handles choices in ProfileActivity's photo dialog list: row 0 takes a photo and row 1 picks an
 * existing one. Every tap, including any other row, then dismisses the activity's photoDialog.
 */
package ralvilin.popup.preparation;

import android.view.View;
import android.widget.AdapterView;

final class ProfileItemClickListener implements AdapterView.OnItemClickListener
{
	final ProfileActivity activity;
	
	ProfileItemClickListener(ProfileActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (position == 0)
		{
			activity.takePhoto();
		} else if (position == 1)
		{
			activity.choosePhoto();
		}
		activity.photoDialog.dismiss();
	}
}
