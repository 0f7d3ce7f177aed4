/*
 * Builds a dialog body from one flat ContentValues holding an optional title, an optional message
 * and any number of buttons. The numbered button keys are regrouped into one row per button for
 * the list. The layout is inflated once in the constructor, so setValue can run any time after
 * construction and fills the views it finds by id.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralvilin.popup.R;

import java.util.ArrayList;

public final class AlertDialogLayout extends RelativeLayout {
    private Context context;
    public AlertDialogLayout(Context context) {
        super(context);
        this.context=context;
        View contentView = View.inflate(context, R.layout.alertdialog_multiple_btn, null);
        this.addView(contentView);

    }

    /**
     * A null text hides the message view instead of leaving an empty line.
     */
    private void setMessage(String text) {
        if(text!=null) {
            TextView textView = (TextView) this.findViewById(R.id.message);
            textView.setText(text);
        }else {
            this.findViewById(R.id.message).setVisibility(View.GONE);
        }
    }

    private void setTitle(String text) {
        if (text != null) {
            TextView textView = (TextView) this.findViewById(R.id.title);
            textView.setText(text);
        } else {
            this.findViewById(R.id.title).setVisibility(View.GONE);
        }
    }

    public ListView getListView() {
        return (ListView) this.findViewById(R.id.buttonList);
    }

    public void setValue(ContentValues value) {

        // A missing key and a key holding null both come out as null and hide the title.
        if (value.containsKey("alertBoxTitle")) {
            this.setTitle(value.getAsString("alertBoxTitle"));
        } else {
            this.setTitle(null);
        }

        if(value.containsKey("alertBoxMessage")){
            this.setMessage(value.getAsString("alertBoxMessage"));
        }else{
            this.setMessage(null);
        }
        ArrayList<ContentValues> listValues = new ArrayList<ContentValues>();
        // Button keys are numbered from 1 and scanning stops at the first missing label. So
        // alertBoxButtonLabel1, alertBoxButtonLabel2 and alertBoxButtonLabel4 give two buttons,
        // and the fourth is never read.
        int i = 1;

        while (value.containsKey("alertBoxButtonLabel" + i)) {
            // Each row drops the number from its key names, so the adapter reads "Label" and the
            // two URL keys the same way for every button. The URL keys are present only when the
            // source had them.
            ContentValues values = new ContentValues();
            values.put("Label", value.getAsString("alertBoxButtonLabel" + i));

            if (value.containsKey("alertBoxButtonNextPageURL" + i)) {
                values.put("alertBoxButtonNextPageURL", value.getAsString("alertBoxButtonNextPageURL" + i));
            }
            if (value.containsKey("alertBoxButtonJumpToPageURL" + i)) {
                values.put("alertBoxButtonJumpToPageURL", value.getAsString("alertBoxButtonJumpToPageURL" + i));
            }

            listValues.add(values);
            i++;
        }

        // Replaces any adapter set by an earlier setValue call.
        LabelAdapter listAdapter = new LabelAdapter(context, listValues);
        ListView listView = (ListView) this.findViewById(R.id.buttonList);
        listView.setAdapter(listAdapter);
    }

}
