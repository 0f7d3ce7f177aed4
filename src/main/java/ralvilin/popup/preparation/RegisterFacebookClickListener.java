/*
 * Starts the Facebook login flow from RegisterActivity by opening its app route through
 * AppSession.openUrl, with the activity as context and null as the third argument.
 */
package ralvilin.popup.preparation;

import android.view.View;

import ralvilin.popup.function.AppSession;

final class RegisterFacebookClickListener implements View.OnClickListener
{
	final RegisterActivity activity;
    
    RegisterFacebookClickListener(RegisterActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View view)
	{
		AppSession.openUrl("popup://facebookLogin", activity, null);
	}
}
