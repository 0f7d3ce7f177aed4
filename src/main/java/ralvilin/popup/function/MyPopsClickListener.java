package ralvilin.popup.function;

import android.content.ContentValues;
import android.view.View;

final class MyPopsClickListener implements View.OnClickListener {
    final MyPopsAdapter adapter;

    MyPopsClickListener(MyPopsAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    public final void onClick(View view) {
        // The tag holds the row position set in MyPopsAdapter.getView and is read back through its
        // string form.
        int position = Integer.valueOf(view.getTag().toString());
        ContentValues values = (ContentValues)this.adapter.items.get(position);
        AppSession.openUrl("popup://mypopsreview", this.adapter.context, values);
    }
}
