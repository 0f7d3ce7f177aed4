/*
 * Keeps the how-it-works indicators in step with the activity's ViewPager. Once a scroll settles
 * on a page, the matching dot is lit and the bottom image is swapped from the activity's
 * highlightImages array. The bottom button bar is shown only on the last page; onPageSelected and
 * onPageScrollStateChanged do nothing.
 */
package ralvilin.popup.preparation;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ralvilin.popup.R;

final class HowItWorksPageChangeListener implements ViewPager.OnPageChangeListener
{
	final HowItWorksActivity activity;
    private final LinearLayout dotLayout;

    HowItWorksPageChangeListener(HowItWorksActivity activity, LinearLayout dotLayout)
    {
    	this.activity = activity;
    	this.dotLayout = dotLayout;
    }
	
	public final void onPageSelected(int position)
	{
	}
	
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Acts only when the pager is fully at rest, with a zero offset, so the dots and image do
		// not flicker during a drag.
		if (positionOffset != 0.0F || positionOffsetPixels != 0) {
			return;
		}
		// Assumes exactly four pages whose dots carry Integer tags 0 to 3; at position 2, dot 2 is
		// lit and dots 0, 1 and 3 are dimmed.
		for (int k = 0; 4 > k; k++)
		{
			if (k == position) {
				((ImageView)dotLayout.findViewWithTag(k)).setImageResource(R.drawable.pager_dot_on);
			} else {
				((ImageView)dotLayout.findViewWithTag(k)).setImageResource(R.drawable.pager_dot);
			}
		}

		((ImageView)activity.findViewById(R.id.bottom_image_view)).setImageResource(activity.highlightImages[position]);
		// Index 3 is the fourth and final page, matching the four-dot loop above.
		if (position == 3)
			activity.findViewById(R.id.bottom_btn_bar).setVisibility(View.VISIBLE);
		else
			activity.findViewById(R.id.bottom_btn_bar).setVisibility(View.GONE);
	}
	
	public final void onPageScrollStateChanged(int state)
	{
	}
}
