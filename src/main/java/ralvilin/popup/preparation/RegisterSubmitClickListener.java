/*
 * Submits the registration on click only when RegisterActivity.canSubmit is true. Otherwise the
 * tap does nothing.
 */
package ralvilin.popup.preparation;

import android.view.View;

final class RegisterSubmitClickListener implements View.OnClickListener
{
	final RegisterActivity activity;
    
    RegisterSubmitClickListener(RegisterActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void onClick(View view)
	{
		if (activity.canSubmit)
		{
			activity.submitRegistration();
		}
	}
}
