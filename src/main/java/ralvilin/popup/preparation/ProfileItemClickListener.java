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
	
	public final void onItemClick(AdapterView adapterview, View view, int i, long l)
	{
		if (i == 0)
		{
			activity.takePhoto();
		} else if (i == 1)
		{
			activity.choosePhoto();
		}
		activity.photoDialog.dismiss();
	}
}
