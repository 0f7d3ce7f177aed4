/*
 * Checks the four-page guide. Each dot tap pages the ViewPager; once the scroll settles, only that
 * page's dot is lit, the bottom image matches the page, and the button bar shows only on the last
 * page. It then checks the two bottom buttons: the first starts the home screen in a fresh task,
 * and the second's target, once launched, goes on to My Pops. shown() reads which resource a
 * drawable was created from, through Robolectric's drawable shadow.
 */
package ralvilin.popup.preparation;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import ralvilin.popup.PopupTestCase;
import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HowItWorksTest extends PopupTestCase {

    private static int shown(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachSettledPageLightsItsDotAndTheLastShowsTheButtons() throws Exception {
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class).setup().get();
        // Building the activity sets the shown flag, so the guide counts as seen without being
        // paged through.
        assertTrue(AppSession.getBoolPref(app, "howItWorksHasShow"));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LinearLayout dots = activity.findViewById(R.id.pager_dot);
        ImageView bottom = activity.findViewById(R.id.bottom_image_view);
        View buttons = activity.findViewById(R.id.bottom_btn_bar);
        assertEquals(4, pager.getAdapter().getCount());
        // Indexed by page; the last page's bottom is a colour resource, not a guide image.
        int[] bottoms = {R.drawable.guide1b, R.drawable.guide2b, R.drawable.guide3b, R.color.how_it_works_green};
        // The pages are visited out of order (1, 2, 0, 3), so the checks pass only if the state
        // follows the current page. Page 3 comes last so the button bar is visible for the taps
        // below.
        for (int page : new int[]{1, 2, 0, 3}) {
            dots.getChildAt(page).performClick();
            // Idling the main looper for a second runs the queued scroll work before the frame
            // below settles it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pager.computeScroll(); // the next frame: the scroll has settled
            assertEquals(page, pager.getCurrentItem());
            for (int k = 0; k < 4; k++) {
                assertEquals(k == page ? R.drawable.pager_dot_on : R.drawable.pager_dot, shown((ImageView) dots.getChildAt(k)));
            }
            assertEquals(bottoms[page], shown(bottom));
            assertEquals(page == 3 ? View.VISIBLE : View.GONE, buttons.getVisibility());
        }
        activity.findViewById(R.id.bottom_btn1).performClick();
        Intent home = nextStarted();
        assertEquals(ralvilin.popup.main.MainActivity.class.getName(), home.getComponent().getClassName());
        // Exactly these two flags: the home screen starts a new task that replaces the old one, so
        // back does not return to the guide.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        activity.findViewById(R.id.bottom_btn2).performClick();
        // The second button's intent is launched here, and that screen in turn starts
        // MyPopsActivity.
        launch(nextStarted());
        assertEquals(ralvilin.popup.main.MyPopsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
