package ralvilin.popup.account;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ralvilin.popup.R;

/**
 * ================================================================================================
 * GenderSelectListener — handles a tap on an entry in the gender picker dialog.
 * <p><b>Behavior:</b>
 * <ul>
 *   <li>Updates {@link ProfileEditFormActivity#selectedGender}.</li>
 *   <li>Pushes the selection into the {@link ProfileEditFormActivity#genderAdapter} and
 *       refreshes it.</li>
 *   <li>Writes the chosen gender label into {@code R.id.gender_text_view}.</li>
 *   <li>Dismisses {@link ProfileEditFormActivity#genderDialog}.</li>
 * </ul>
 * ================================================================================================
 */
final class GenderSelectListener implements AdapterView.OnItemClickListener {

    final ProfileEditFormActivity activity;

    GenderSelectListener(ProfileEditFormActivity activity) {
        this.activity = activity;
    }

    /**
     * position indexes the adapter directly. Its item must be non-null, and gender_text_view must
     * exist in the activity layout.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Store the selection in the form state and in the adapter, then refresh the adapter.
        activity.selectedGender = position;
        // selectedGender and the adapter's selection hold the same position. Always update them
        // together.
        activity.genderAdapter.setSelectedIndex(position);
        // The refresh is needed for the rows to redraw with the new selection.
        activity.genderAdapter.notifyDataSetChanged();

        // Update the visible label with the chosen gender string.
        Object genderLabel = activity.genderAdapter.getItem(position);
        ((TextView) activity.findViewById(R.id.gender_text_view)).setText(genderLabel.toString());

        // Close the picker dialog.
        activity.genderDialog.dismiss();
    }
}
