/*
 * FrameLayout around a ViewPager, its first child, that lets neighbouring pages draw outside the
 * pager and forwards the touches that reach the container to the pager. As the pager's page
 * listener it tracks the current page and redraws during scrolls. When autoSection is on,
 * onTouchEvent turns a short tap beside the pager into a page step. It then hands every event to
 * the pager in the pager's coordinates.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
	
    boolean dragging = false;

    private Point centerPoint = new Point();
    private float upTouchPointX = 0;

    private ViewPager viewPager;
    
    private boolean autoSection = false;
    private int currentPage = 0;
    
    private float downX = 0;
    private float downY = 0;

    public PagerContainer(Context context) {
    	
        super(context);
        initialize();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
    	
        super(context, attrs);
        initialize();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
    	
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
    	
        // Children are not clipped, so the pages beside the current one stay visible past the
        // pager's edges.
        setClipChildren(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    
    // Page selected
    @Override
    public final void onPageSelected(int index) {
    	
    	currentPage = index;
    }
    
    // Page scrolled
    @Override
    public final void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
    	
    	// Redraws the container during a scroll so the parts of pages outside the pager move with
    	// it.
    	if (dragging == true) {
    		
    		invalidate();
    	}
    }
    
    // Scroll state changed
    @Override
    public final void onPageScrollStateChanged(int state) {
    	
    	if (state == ViewPager.SCROLL_STATE_IDLE) {
    		
    		dragging = false;
    	}
    	else {
    		
    		dragging = true;
    	}
    }

    public float getUpTouchPointX() {
    	
    	return upTouchPointX;
    }
    
    public ViewPager getViewPager() {
    	
    	return viewPager;
    }

    @Override
    protected void onFinishInflate() {
    	
        // This runs only after XML inflation, so the container must be inflated with the pager as
        // its first child; a missing or wrong child ends in IllegalStateException.
        try {
            
        	viewPager = (ViewPager) getChildAt(0);
            viewPager.addOnPageChangeListener(this);
        }
        catch (Exception e) {
        	
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	
        centerPoint.x = w / 2;
        centerPoint.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
        switch (ev.getAction()) {
        
        case MotionEvent.ACTION_DOWN:
        	
        	downX = ev.getX();
        	downY = ev.getY();
        	
        	break;
        case MotionEvent.ACTION_UP:
        	
        	double diffX = Math.abs(downX - ev.getX());
        	double diffY = Math.abs(downY - ev.getY());
        	
        	// A tap moves less than 20 pixels on each axis from down to up.
        	if (autoSection == true && diffX < 20 && diffY < 20) {
        		
        		int viewPagerWidth = viewPager.getLayoutParams().width;
            	int nextPage = currentPage;
            	
            	// Take a container 720 wide and a pager width of 480 from the pager's layout
            	// params: an up at x 650 is right of 600 and goes to the next page, an up at x 90
            	// is left of 120 and goes to the previous one, and anything between stays.
            	if (ev.getX() > centerPoint.x + viewPagerWidth / 2) {
            		
            		nextPage++;
            	}
            	else if (ev.getX() < centerPoint.x - viewPagerWidth / 2) {
            		
            		nextPage--;
            	}
            	
            	// ViewPager clamps the index, so a tap left of page 0 stays on page 0.
            	viewPager.setCurrentItem(nextPage);
        	}
        	break;
        }
        
        // Must run after the tap check, which needs raw coordinates. The gesture goes to the pager
        // in the pager's own coordinates, so a tap lands on the cell under it: with a container 720
        // wide and a pager 480 wide at x 120, a down at x 100 lands at x -20, on the previous cell.
        ev.offsetLocation(-viewPager.getLeft(), -viewPager.getTop());
        
        return viewPager.dispatchTouchEvent(ev);       
    }
    
    public void setAutoSection(boolean autoSection) {
    	
    	this.autoSection = autoSection;
    }
}
