/*
 * After each text change, asks ProfileActivity to recompute its save button state. Only
 * afterTextChanged acts, so the activity reads the finished text rather than an edit in progress.
 */
package ralvilin.popup.preparation;

import android.text.Editable;
import android.text.TextWatcher;

final class ProfileTextWatcher implements TextWatcher
{
	final ProfileActivity activity;
    
    ProfileTextWatcher(ProfileActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void afterTextChanged(Editable editable)
	{
		activity.updateSaveButton();
	}
	
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
