/*
 * Shows a full-screen booking confirmation overlay for one item's ContentValues. On the first
 * click the overlay is inflated, added to MainActivity, given a dismiss listener, and its confirm
 * button gets a new SendBookingClickListener stored on the activity. Later clicks find that
 * overlay by id and reuse it. Each click fills in the text from the item's name and serviceName
 * and passes the values to the shared listener.
 */
package ralvilin.popup.main;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ralvilin.popup.R;

final class ConfirmBookClickListener implements View.OnClickListener {
    final MainActivity mainActivity;
    private final ContentValues values;

    ConfirmBookClickListener(MainActivity mainActivity, ContentValues values) {
        this.mainActivity = mainActivity;
        this.values = values;
    }

    @Override
    public final void onClick(View v) {
        // Looked up by id so the overlay and its listeners are created only once per activity.
        View confirmBox = this.mainActivity.findViewById(R.id.confirm_book_layout);
        if (confirmBox == null) {
            confirmBox = View.inflate(this.mainActivity.context, R.layout.confirm_book_layout, null);
            // The overlay covers the whole screen, and a tap on it hides it.
            this.mainActivity.addContentView(confirmBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            confirmBox.setOnClickListener(new ConfirmDismissClickListener(this));
            this.mainActivity.sendBookingListener = this.mainActivity.new SendBookingClickListener();
            confirmBox.findViewById(R.id.confirmButton).setOnClickListener(this.mainActivity.sendBookingListener);
        }
        confirmBox.setVisibility(View.VISIBLE);
        String popName = this.values.getAsString("name");
        String serviceName = this.values.getAsString("serviceName");
        String notify = String.format(this.mainActivity.getResources().getString(R.string.Confirm_to_book_1s_for_2s), popName, serviceName);
        ((TextView) confirmBox.findViewById(R.id.confirmText)).setText(notify);
        // Replaces the previous item's values, so the confirm button books the item tapped last
        // rather than an earlier one.
        this.mainActivity.sendBookingListener.clickedValues = this.values;
    }
}
