/*
 * FrameLayout that inflates the title_bar layout as its child and sets up the title text, the left
 * and right buttons and their icons from TitleBarView XML attributes. Later setters look up the
 * same child views by id to change the title, button visibility and click listeners, the popup
 * icon and a count badge.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ralvilin.popup.R;

public class TitleBarView extends FrameLayout {

	public TitleBarView(Context context) {
		
		this(context, null);
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}

	public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
		
		this(context, attrs, defStyle, 0);
	}

	public TitleBarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		
		super(context, attrs, defStyle, defStyleRes);
		
		// With a null parent the layout root's own layout_ attributes are ignored, and addView
		// gives it default parameters.
		addView(inflate(getContext(), R.layout.title_bar, null));
		
		if (attrs != null) {
			
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitleBarView);
			
			try {
				
				String title = a.getString(0);
				// Visibility attributes are raw ints compared with View constants, so 0 shows, 4
				// hides and 8 removes the button; both default to visible. The right icon defaults
				// to 0, which sets no image.
				int leftBtnVisability = a.getInt(3, View.VISIBLE);
				int rightBtnVisability = a.getInt(4, View.VISIBLE);
				int leftIcon = a.getResourceId(1, R.drawable.back_white);
				int rightIcon = a.getResourceId(2, 0);
				
				if (title != null) {
					
					((TextView) findViewById(R.id.title_bar_title)).setText(title);
				}

				findViewById(R.id.title_bar_left_btn).setVisibility(leftBtnVisability);
				findViewById(R.id.title_bar_right_btn).setVisibility(rightBtnVisability);
				((ImageView) findViewById(R.id.title_bar_left_btn_iv)).setImageResource(leftIcon);
				((ImageView) findViewById(R.id.title_bar_right_btn_iv)).setImageResource(rightIcon);
				
				// The back listener is attached only when the left icon is back_white, whether by
				// default or set explicitly; with no attributes at all, no listener is attached.
				if (leftIcon == R.drawable.back_white) {
					
					setLeftButtonOnClickListener(new BackButtonClickListener(this));
				}
			}
			finally {
				
				a.recycle();
			}
		}
	}

	public View getLeftButton() {
		
		return findViewById(R.id.title_bar_left_btn);
	}
	
	public View getRightButton() {
		
		return findViewById(R.id.title_bar_right_btn);
	}

	public void setLeftButtonOnClickListener(OnClickListener listener) {
		
		findViewById(R.id.title_bar_left_btn).setOnClickListener(listener);
	}
	
	public void setLeftButtonVisibility(int visibility) {
		
		findViewById(R.id.title_bar_left_btn).setVisibility(visibility);
	}
	
	public void setPopupIconVisibility(int visibility) {
		
		findViewById(R.id.popup_icon).setVisibility(visibility);
	}

	public void setRightButtonOnClickListener(OnClickListener listener) {
		
		findViewById(R.id.title_bar_right_btn).setOnClickListener(listener);
	}

	public void setRightButtonVisibility(int visibility) {
		
		findViewById(R.id.title_bar_right_btn).setVisibility(visibility);
	}

	public void setTitle(int resId) {
		
		((TextView) findViewById(R.id.title_bar_title)).setText(resId);
	}

	public void setTitle(String title) {
		
		((TextView) findViewById(R.id.title_bar_title)).setText(title);
	}
	
	public void setTotalBadge(int Count) {
		
		// Zero hides the badge, and any other count, negative ones too, shows it; the text is set
		// in both cases.
		if(Count == 0) {
			
			findViewById(R.id.totalBadge).setVisibility(View.GONE);
			((TextView) findViewById(R.id.totalBadge)).setText(String.valueOf(Count));
		}
		else {
			
			findViewById(R.id.totalBadge).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.totalBadge)).setText(String.valueOf(Count));
		}
	}
}
