/*
 * ImageView that clips its image to a rectangle of the view's current size with corners rounded by
 * cornerRadius pixels.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import ralvilin.popup.R;

public class RoundedCornerImageView extends ImageView {

	// Variables
	int cornerRadius = 18;
	
	// Constructors
	public RoundedCornerImageView(Context context) {
		
		this(context, null);
	}
	
	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}
	
	public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		// Attribute index 0 is the radius; getDimensionPixelSize converts it to whole pixels, and
		// without it the radius stays 18 pixels.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView, defStyle, 0);
		
		cornerRadius = a.getDimensionPixelSize(0, cornerRadius);
		
		a.recycle();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	Path clippingPath = new Path();
    	
    	RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
    	
    	clippingPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
    	
    	// The clip covers only what super.onDraw draws; View.draw paints the background before
    	// onDraw, so the background keeps square corners.
    	canvas.clipPath(clippingPath);
    	
    	super.onDraw(canvas);
    }
}
