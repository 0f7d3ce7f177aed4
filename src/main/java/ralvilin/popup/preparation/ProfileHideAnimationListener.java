/*
 * Ends a hide animation in ProfileActivity by making the given view INVISIBLE when the animation
 * finishes. The view stays hidden but keeps its layout space. Start and repeat events are ignored.
 */
package ralvilin.popup.preparation;

import android.view.View;
import android.view.animation.Animation;

final class ProfileHideAnimationListener implements Animation.AnimationListener
{
	final ProfileActivity activity;
    private final View view;
    
    ProfileHideAnimationListener(ProfileActivity activity, View view)
    {
    	this.activity = activity;
    	this.view = view;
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
