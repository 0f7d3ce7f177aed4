/*
 * Shows a list of strings as plain centered rows, one text view per item, each 50 dp high. Items
 * must be CharSequence values because getView casts them. A null list counts as empty.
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

public final class TextListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList items=null;
    public TextListAdapter(Context context, ArrayList items){
        this.context=context;
        this.items=items;

    }

    @Override
    public int getCount() {
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int position) {
        return  items==null?null:items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Styling is applied only when a new view is made; recycled views keep it, so later
            // calls change just the text and the layout params.
            convertView =new GillSansTextView(context);
            ((TextView)convertView).setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            ((TextView)convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            ((TextView)convertView).setTextColor(AppSession.parseColor("#000000"));
            ((TextView)convertView).setBackgroundColor(AppSession.parseColor("#FFFFFF"));
        }
        ((TextView)convertView).setText((CharSequence)items.get(position));
        // The 50 dp height is applied on every call, recycled views included.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppSession.dpToPixels(50, context)));
        return convertView;
    }
}
