/*
 * Lists the user's services, one row per ContentValues holding serviceName and totalReviews. A
 * single MyPopsClickListener serves every row's review button. getView writes the row's position
 * into the button's tag so the listener can tell which item was tapped.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ralvilin.popup.R;

import java.util.ArrayList;

public final class MyPopsAdapter extends BaseAdapter {
    Context context;
    ArrayList items = null;
    private View.OnClickListener clickListener = new MyPopsClickListener(this);

    public MyPopsAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public final int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    public final Object getItem(int position) {
        return this.items == null ? null : this.items.get(position);
    }

    public final long getItemId(int position) {
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        ContentValues values = (ContentValues)this.items.get(position);
        View view;
        if (convertView == null) {
            view = View.inflate(this.context, R.layout.my_pops_list_cell, null);
            // Runs only for newly inflated rows; recycled rows keep the listener set here.
            view.findViewById(R.id.mypopsReviewBtn).setOnClickListener(this.clickListener);
        } else {
            view = convertView;
        }

        // Set on every bind because a recycled button still holds the position of the row it last
        // showed.
        view.findViewById(R.id.mypopsReviewBtn).setTag(position);
        String serviceName = values.getAsString("serviceName");
        String totalReviews = values.getAsString("totalReviews");
        ((TextView)view.findViewById(R.id.serviceNameTextView)).setText(serviceName);
        ((TextView)view.findViewById(R.id.totalReviewsTextView)).setText(totalReviews);
        return view;
    }
}
