/*
 * Opens the add-pop screen for the tapped row, passing that pop's ContentValues from
 * MyPopsActivity's pops list at the clicked position.
 */
package ralvilin.popup.main;

import android.content.ContentValues;
import android.view.View;
import android.widget.AdapterView;

import ralvilin.popup.function.AppSession;

final class MyPopsItemClickListener implements AdapterView.OnItemClickListener {
    final MyPopsActivity myPopsActivity;

    MyPopsItemClickListener(MyPopsActivity myPopsActivity) {
        this.myPopsActivity = myPopsActivity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // position must index pops, so the list must match what the adapter shows.
        AppSession.openUrl("popup://addpop", this.myPopsActivity.context, (ContentValues) this.myPopsActivity.pops.get(position));
    }
}
