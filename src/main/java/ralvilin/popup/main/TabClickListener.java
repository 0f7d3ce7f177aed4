/*
 * Shared click handler for the two request tabs and the review box. A tab click turns that tab
 * green, turns the other black, stores the tab's name in currentTab and reloads the list for it. A
 * click on the review box hides the keyboard if the edit field is attached to a window, then hides
 * the box.
 */
package ralvilin.popup.main;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ralvilin.popup.R;

final class TabClickListener implements View.OnClickListener {
    final PopsRequestsActivity activity;

    TabClickListener(PopsRequestsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.receivedTab) {
            ((TextView) view).setTextColor(this.activity.context.getResources().getColor(R.color.green_color2));
            ((TextView) this.activity.findViewById(R.id.sentTab)).setTextColor(this.activity.context.getResources().getColor(R.color.black));
            // currentTab is set before loadRequests, so the stored state matches the list being
            // loaded.
            this.activity.currentTab = "received";
            this.activity.loadRequests(this.activity.currentTab);
        } else if (view.getId() == R.id.sentTab) {
            ((TextView) view).setTextColor(this.activity.context.getResources().getColor(R.color.green_color2));
            ((TextView) this.activity.findViewById(R.id.receivedTab)).setTextColor(this.activity.context.getResources().getColor(R.color.black));
            // The sent tab mirrors the received branch with the two colors swapped.
            this.activity.currentTab = "sent";
            this.activity.loadRequests(this.activity.currentTab);
        } else if (view.getId() == R.id.reviewBox) {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getWindowToken is null while the field isn't attached to a window, so the keyboard
            // call is skipped then.
            if (this.activity.reviewEditText.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(this.activity.reviewEditText.getWindowToken(), 0);
            }
            view.setVisibility(View.GONE);
        }
    }
}
