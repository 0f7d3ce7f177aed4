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
			ProfileActivity.access$1400(activity);
		} else if (i == 1)
		{
			ProfileActivity.access$1500(activity);
		}
		activity.photoDialog.dismiss();
	}
}
