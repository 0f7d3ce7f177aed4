/*
 * Backs a list view of centered text rows in which at most one row is highlighted. The caller
 * supplies the context and item list once. setSelectedIndex changes which position getView paints
 * with the highlight colors, and nothing here notifies the list, so the change shows only on the
 * next redraw. Each row is a GillSansTextView whose height comes from AppSession.percentOfScreen.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * items must hold CharSequence values because getView casts each one for setText.
 */
@SuppressWarnings("rawtypes")
public final class SelectableTextListAdapter extends BaseAdapter {
    private Context context = null;
    @SuppressWarnings("unchecked")
    private ArrayList items = null;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;

    /**
     * The list is stored by reference, so later changes to it appear after the list view redraws.
     */
    @SuppressWarnings("unchecked")
    public SelectableTextListAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Any value that is not a shown position, such as -1, leaves every row unhighlighted, because
     * getView compares only non-negative values for equality.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public final int getCount() {
        // A null list reads as empty, so the view shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Returns null for a null list; an out-of-range position on a non-null list throws from
        // ArrayList.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is assumed to be a TextView from an earlier call, since every later step
        // casts v.
        View v = convertView;
        if (v == null) {
            // Gravity and size are set only for new views. Colors are set on every call so a
            // recycled view does not keep an old highlight.
            v = new GillSansTextView(context);
            ((TextView) v).setGravity(Gravity.CENTER);
            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
        // Highlight
        if (selectedIndex >= 0 && selectedIndex == position) {
            ((TextView) v).setTextColor(AppSession.parseColor("#FFFFFF"));
            ((TextView) v).setBackgroundColor(AppSession.parseColor("#007AFF"));
        } else {
            ((TextView) v).setTextColor(AppSession.parseColor("#000000"));
            ((TextView) v).setBackgroundColor(AppSession.parseColor("#FFFFFF"));
        }
        ((TextView) v).setText((CharSequence) items.get(position));
        // Row height comes from AppSession.percentOfScreen(50, context).
        v.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AppSession.percentOfScreen(50, context)));
        return v;
    }
}
