/*
 * Feeds a list view with one centred, bold, blue label per entry, where each entry is a
 * ContentValues whose Label string becomes the row text. A styled GillSansTextView is built only
 * when no recycled row is given, and text, tag and height are refreshed on every call.
 */
package ralvilin.popup.function;

import android.content.ContentValues;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class LabelAdapter extends BaseAdapter {
	
	private final Context context;
	private ArrayList items;
	
	public LabelAdapter(Context context, ArrayList items) {
		
		this.context = context;
		this.items = items;
	}
	
    @Override
	public final int getCount() {
		
		return items.size();
	}
    
    @Override
	public final Object getItem(int position) {
		
		return items.get(position);
	}
    
    @Override
	public final long getItemId(int position) {
		
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
    
    @Override
	public final View getView(int position, View convertView, ViewGroup parent) {
    	
    	ContentValues values = (ContentValues) items.get(position);
    	
    	TextView labelText;
    	// A recycled row keeps the font, padding, gravity, colour and size set when it was first
    	// built.
    	if (convertView != null) {
    		
    		labelText = (TextView) convertView;
    	}
    	else {
    		
    		labelText = new GillSansTextView(context);
    		((GillSansTextView) labelText).setFontStyle("b");
    		labelText.setPadding(AppSession.percentOfScreen(5, context), 0, AppSession.percentOfScreen(5, context), 0);
    		labelText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
    		labelText.setTextColor(AppSession.parseColor("#007aff"));
    		labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    	}
    	
    	// A missing Label key gives null, which GillSansTextView hands to TextView unchanged and
    	// which shows as empty.
    	String labelStr = values.getAsString("Label");
    	labelText.setText(labelStr);
		// The tag lets the row position be read back from the view.
		labelText.setTag(position);
		
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) labelText.getLayoutParams();
		
		if (layoutParams == null) {
			
			layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppSession.percentOfScreen(40, context));
		}
		else {
			
			// Height is reapplied on recycled rows too, so a reused row matches a new one.
			layoutParams.height = AppSession.percentOfScreen(40, context);
		}
		
		labelText.setLayoutParams(layoutParams);
		labelText.requestLayout();
		
		return labelText;
    }
}
