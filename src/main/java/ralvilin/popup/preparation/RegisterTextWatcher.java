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
	
	public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}
	
	public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}
}
