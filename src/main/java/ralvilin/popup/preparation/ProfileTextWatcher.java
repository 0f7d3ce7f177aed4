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
	
	public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}
	
	public final void onTextChanged(CharSequence charsequence, int i, int j, int k)
	{
	}
}
