/*
 * Shows a four-page swipeable guide with a dot row and two bottom buttons that share one click
 * listener, and records in preferences that the guide has been shown. The inner adapter inflates
 * pages on demand, and page changes are reported to a listener that is handed the dot row.
 */
package ralvilin.popup.preparation;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

public class HowItWorksActivity extends Activity {

    private AppSession helper;
    /**
     * One image per page; the length of this array sets the page count.
     */
    private int[] guideImages = new int[]{
            R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4
    };
    /**
     * Parallel to guideImages with one entry per page; the fourth entry is a colour resource
     * rather than a drawable.
     */
    int[] highlightImages = new int[]{
            R.drawable.guide1b, R.drawable.guide2b, R.drawable.guide3b, R.color.how_it_works_green
    };
    private View.OnClickListener clickListener = new HowItWorksClickListener(this);
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = AppSession.getInstance(this);
        helper.applyLanguageSetting(this);
        // The flag is set on create, so it is recorded as soon as the guide opens, not when the
        // user finishes it.
        AppSession.setBoolPref(this, "howItWorksHasShow", true);
        setContentView(R.layout.how_it_works);
        pager = (ViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new GuidePagerAdapter());
        // Keeps up to two pages on each side of the current one alive, so from the second or third
        // page all four stay inflated.
        pager.setOffscreenPageLimit(2);
        // Bar height follows screen width, e.g. a 1080-pixel-wide screen gives round(1080 ×
        // 0.28125) = 304 pixels.
        findViewById(R.id.bottom_bar).getLayoutParams().height = Math.round(AppSession.getScreenWidth(this) * 0.28125F);
        LinearLayout pagerDot = (LinearLayout) findViewById(R.id.pager_dot);
        pager.addOnPageChangeListener(new HowItWorksPageChangeListener(this, pagerDot));
        // Each dot gets its position as its tag, alongside the same click listener that the two
        // bottom buttons use.
        for (int i = 0; pagerDot.getChildCount() > i; i++) {
            pagerDot.getChildAt(i).setOnClickListener(clickListener);
            pagerDot.getChildAt(i).setTag(i);
        }
        findViewById(R.id.bottom_btn1).setOnClickListener(clickListener);
        findViewById(R.id.bottom_btn2).setOnClickListener(clickListener);
    }

    private final class GuidePagerAdapter extends android.support.v4.view.PagerAdapter {

        private GuidePagerAdapter() {
        }

        // number of guide pages
        @Override
        public final int getCount() {
            return guideImages.length;
        }

        // creates the page view for the given position
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View view = View.inflate(HowItWorksActivity.this, R.layout.how_it_works_pager_cell, null);
            view.setTag(position);
            ((ImageView) view.findViewById(R.id.pager_image_view)).setImageResource(guideImages[position]);
            // Image area height is 1.1875 times the screen width, e.g. a width of 1080 gives 1283
            // pixels.
            view.findViewById(R.id.image_container).getLayoutParams().height = Math.round(
                    AppSession.getScreenWidth(HowItWorksActivity.this) * 1.1875F);
            // The inflated view itself is returned as the page key, which is why isViewFromObject
            // compares by identity.
            container.addView(view);
            return view;
        }

        // whether the page view belongs to the given key object
        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // removes a page view from the container
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
