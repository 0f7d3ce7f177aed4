package ralvilin.popup.preparation;

import android.view.View;
import android.view.animation.Animation;

final class RegisterHideAnimationListener implements Animation.AnimationListener
{
	final RegisterActivity activity;
	private final View view;
	
	RegisterHideAnimationListener(RegisterActivity activity, View v)
	{
		this.activity = activity;
		view = v;
	}
	
	public final void onAnimationEnd(Animation animation)
	{
		view.setVisibility(View.INVISIBLE);
	}
	
	public final void onAnimationRepeat(Animation animation)
	{
	}
	
	public final void onAnimationStart(Animation animation)
	{
	}
}
