/*
 * Click handler that opens the add-pop activity's category dialog, the same dialog a category pick
 * dismisses.
 */
package ralvilin.popup.main;

import android.view.View;

final class ShowDialogClickListener implements View.OnClickListener {
    final AddPopActivity activity;

    ShowDialogClickListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.categoryDialog.show();
    }
}
