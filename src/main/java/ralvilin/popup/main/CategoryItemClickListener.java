/*
 * Handles a pick in the add-pop category list: it maps the chosen display name to its category id
 * on the service being edited, marks that row selected, shows the name and closes the category
 * dialog.
 */
package ralvilin.popup.main;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ralvilin.popup.R;

final class CategoryItemClickListener implements AdapterView.OnItemClickListener {
    final AddPopActivity activity;

    CategoryItemClickListener(AddPopActivity addPopActivity) {
        this.activity = addPopActivity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        String selectedName = this.activity.categoryAdapter.getItem(i).toString();
        // The id is looked up by display name, so a name missing from the map makes getAsString
        // return null and clears categoryId.
        this.activity.serviceInfo.categoryId = this.activity.categoryIdsByName.getAsString(selectedName);
        this.activity.categoryAdapter.setSelectedIndex(i);
        this.activity.categoryAdapter.notifyDataSetChanged();
        ((TextView) this.activity.findViewById(R.id.categoryTextView)).setText(selectedName);
        this.activity.categoryDialog.dismiss();
    }
}
