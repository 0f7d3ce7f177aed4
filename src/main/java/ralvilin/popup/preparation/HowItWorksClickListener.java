/*
 * Routes taps on the how-it-works screen. The two bottom buttons open app routes through
 * AppSession.openUrl, and any other view moves the activity's pager to the page index stored in
 * that view's tag.
 */
package ralvilin.popup.preparation;

import android.view.View;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class HowItWorksClickListener implements View.OnClickListener
{
    final HowItWorksActivity activity;

    HowItWorksClickListener(HowItWorksActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View v)
	{
		if (v.getId() == R.id.bottom_btn1) {
			AppSession.openUrl("popup://home", activity, null);
		} else if (v.getId() == R.id.bottom_btn2) {
			AppSession.openUrl("popup://home?nextPageURL=mypops", activity, null);
		} else {
			// The tag must parse as an integer, so a tag of "2" selects the third page. A missing
			// tag or a non-numeric one throws here.
			activity.pager.setCurrentItem(Integer.valueOf(v.getTag().toString()));
		}
	}
}
