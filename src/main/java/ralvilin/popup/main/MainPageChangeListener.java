/*
 * Drives MainActivity's category pager: once a scroll comes to rest on a page, it restores the old
 * page's icon, highlights the new one, sets the title and starts a nearby search for that page's
 * category. The work is done in onPageScrolled at zero offset instead of onPageSelected, so it
 * runs after the page has settled. It reads and writes selectedPosition, categoryId and
 * searchCategory on the activity; activeIconIds, greenIconIds and categoryTitles must be indexed
 * by page position.
 */
package ralvilin.popup.main;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ralvilin.popup.R;
import ralvilin.popup.function.AppSession;

final class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity mainActivity;

    MainPageChangeListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only a settled page reports offset 0 and 0 pixels; a mid-swipe call such as offset 0.4
        // is ignored.
        if (positionOffset == 0.0f && positionOffsetPixels == 0) {
            // A negative selectedPosition means no page has been highlighted yet, so there is no
            // old icon to restore.
            if (this.mainActivity.selectedPosition >= 0) {
                View selectedView = this.mainActivity.viewPager.findViewWithTag(this.mainActivity.selectedPosition);
                // The old page may no longer be in the pager, so findViewWithTag can return null
                // and the restore is skipped.
                if (selectedView != null) {
                    ((ImageView) selectedView.findViewById(R.id.imageView1)).setImageResource(this.mainActivity.activeIconIds[this.mainActivity.selectedPosition]);
                }
            }
            ((ImageView) this.mainActivity.viewPager.findViewWithTag(position).findViewById(R.id.imageView1)).setImageResource(this.mainActivity.greenIconIds[position]);
            ((TextView) this.mainActivity.titleBox.findViewById(R.id.textView1)).setText(this.mainActivity.categoryTitles[position]);
            this.mainActivity.selectedPosition = position;
            // Session coordinates are the fallback; the map's currentLatLng wins when it is set.
            String latitude = AppSession.latitude;
            String longitude = AppSession.longitude;
            this.mainActivity.categoryId = null;
            if (this.mainActivity.currentLatLng != null) {
                latitude = String.valueOf(this.mainActivity.currentLatLng.latitude);
                longitude = String.valueOf(this.mainActivity.currentLatLng.longitude);
            }
            // categoryId stays null when the title has no entry, and that null is passed to
            // searchNearby.
            if (this.mainActivity.categoryIds.size() > 0 && this.mainActivity.categoryIds.containsKey(this.mainActivity.categoryTitles[position])) {
                this.mainActivity.categoryId = this.mainActivity.categoryIds.getAsString(this.mainActivity.categoryTitles[position]);
            }
            // Searches only when the category changed, so settling again on the same page does
            // nothing. A null searchCategory always searches, so a page without a category id
            // searches on every settle.
            if (this.mainActivity.searchCategory == null || !this.mainActivity.searchCategory.equals(this.mainActivity.categoryId)) {
                this.mainActivity.searchCategory = this.mainActivity.categoryId;
                this.mainActivity.searchNearby(latitude, longitude, String.valueOf(this.mainActivity.zoom), this.mainActivity.categoryId, null);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
