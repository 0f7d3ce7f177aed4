/*
 * Hides the view it is clicked on by setting it GONE; ConfirmBookClickListener attaches it to the
 * confirmation overlay, so tapping the overlay closes it.
 */
package ralvilin.popup.main;

import android.view.View;

final class ConfirmDismissClickListener implements View.OnClickListener {
    final ConfirmBookClickListener confirmListener;

    ConfirmDismissClickListener(ConfirmBookClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public final void onClick(View v) {
        v.setVisibility(View.GONE);
    }
}
