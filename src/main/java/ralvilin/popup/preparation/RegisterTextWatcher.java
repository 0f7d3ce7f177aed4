/*
 * After every text change, asks RegisterActivity to re-evaluate its submit button through
 * updateSubmitButton. The before and during hooks are empty, so the activity only reacts to
 * completed edits.
 */
package ralvilin.popup.preparation;

import android.text.Editable;
import android.text.TextWatcher;

final class RegisterTextWatcher implements TextWatcher
{
	final RegisterActivity activity;
    
    RegisterTextWatcher(RegisterActivity activity)
    {
    	this.activity = activity;
    }
	
	public final void afterTextChanged(Editable editable)
	{
		activity.updateSubmitButton();
	}
	
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
