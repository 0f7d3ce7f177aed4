/*
 * RelativeLayout that shows every touch event reaching it to an optional listener before
 * dispatching it to its children as usual.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MapContainer extends RelativeLayout {

	public interface OnDispatchTouchListener {

		void onDispatchTouch(MotionEvent ev);
	}
	
	private OnDispatchTouchListener dispatchListener;

	public MapContainer(Context context) {
		
		this(context, null);
	}

	public MapContainer(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}

	public MapContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		
		this(context, attrs, defStyleAttr, 0);
	}

	public MapContainer(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * The listener sees each event even when a child consumes it, and it cannot stop dispatch
	 * because its method returns nothing.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		if (dispatchListener != null) {
			
			dispatchListener.onDispatchTouch(ev);
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Passing null turns forwarding off.
	 */
	public void setDispatchTouchEventListener(OnDispatchTouchListener listener) {
		
		dispatchListener = listener;
	}
}
