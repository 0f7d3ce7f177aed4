/*
 * Sends the main screen's register and sign-in buttons to their app routes through
 * AppSession.openUrl. Clicks from any other view are ignored.
 */
package ralvilin.popup.preparation;

import android.view.View;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class MainButtonClickListener implements View.OnClickListener
{
    final MainActivity activity;
    
    MainButtonClickListener(MainActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View v)
	{
		if (v.getId() == R.id.register_btn) {
			AppSession.openUrl("popup://register", activity, null);
		} else if (v.getId() == R.id.sign_in_btn) {
			AppSession.openUrl("popup://signin", activity, null);
		}
	}
}
