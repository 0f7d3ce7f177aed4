/*
 * Editable field that draws its text in one of four Gill Sans font files, picked by bold and
 * italic flags that come from the GillSansTextView XML attributes or from setFontStyle. setText
 * reads the flags on every call. With none set it rebuilds link and colour spans; otherwise it
 * passes the text through, underlined in full when the underline flag is on. With shadowShow on,
 * setTextColor adds a grey shadow chosen from the colour's brightness.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import ralvilin.popup.R;

/**
 * EditText that picks a Gill Sans weight from its bold and italic flags. Its text is the user's
 * plain text, so setText parses no HTML; link and colour spans the text carries are kept.
 */
public class GillSansEditTextView extends EditText {
	
	// Private variables
	private boolean shadowShow = false;
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private Context context;
	
	// Constructors
	public GillSansEditTextView(Context context) {
		
		this(context, null);
	}
	
	public GillSansEditTextView(Context context, AttributeSet attrs) {
		
		this(context, attrs, 0);
	}
	
	public GillSansEditTextView(Context context, AttributeSet attrs, int defStyle) {
		
		// Passes the platform edit-text style attribute so the field keeps EditText's default look
		// and behaviour.
		super(context, attrs, android.R.attr.editTextStyle);
		
		this.context = context;
		
		if (attrs != null) {
			
			// Indexes 0, 1 and 2 hold bold, italic and underline, false by default; recycling in
			// finally frees the array even if a read throws.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GillSansTextView);
			
			try {
				
				bold = a.getBoolean(0, false);
				italic = a.getBoolean(1, false);
				underline = a.getBoolean(2, false);
			}
			finally {
				
				a.recycle();
			}
		}
		
		applyTypeface();
	}
	
	/**
	 * Apply typeface after text view created
	 */
	private void applyTypeface() {
		
		Typeface typeface = null;
		
		try {
			
			// Bold with italic gives GillSans-Italic, bold alone GillSans, italic alone
			// GillSans-LightItalic, and neither gives gill_sans_light; if loading throws, the view
			// keeps its current typeface.
			if (bold) {
				
				if (italic) {
					
					typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/GillSans-Italic.ttf");
				}
				else {
					
					typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/GillSans.ttf");
				}
			}
			else {
				
				if (italic) {
					
					typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/GillSans-LightItalic.ttf");
				}
				else {
					
					typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/gill_sans_light.ttf");
				}
			}
			
			setTypeface(typeface);
		}
		catch (RuntimeException e) {
			
			// Do nothing
		}
	}
	
	/**
	 * Only stores the flag: the typeface is chosen again only in setFontStyle, though setText
	 * reads the flag at once.
	 */
	public void setBold(boolean bold) {
		
		this.bold = bold;
	}
	
	/**
	 * Each letter present turns its flag on and each absent one turns it off; for example "bu"
	 * gives bold, not italic, underlined, and loads GillSans.ttf.
	 */
	public void setFontStyle(String fontStyle) {
		
		bold = fontStyle.contains("b");
		italic = fontStyle.contains("i");
		underline = fontStyle.contains("u");
		
		applyTypeface();
	}
	
	public void setItalic(boolean italic) {
		
		this.italic = italic;
	}
	
	public void setShadowShow(boolean shadowShow) {
		
		this.shadowShow = shadowShow;
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		
		// Null clears the field, as it does in TextView.
		if (text == null) {
			
			text = "";
		}
		
		if (!bold && !italic && !underline) {
			
			Context context = this.context;
			
			// Plain text: newlines, brackets and entities stay as typed
			CharSequence taggedText = text;
			
			SpannableStringBuilder spans = new SpannableStringBuilder(taggedText);
			
			// Replace link spans with clickable spans
			URLSpan[] links = spans.getSpans(0, taggedText.length(), URLSpan.class);
			
			for (URLSpan link : links) {
				
				int start = spans.getSpanStart(link);
				int end = spans.getSpanEnd(link);
				int flags = spans.getSpanFlags(link);
				
				spans.setSpan(new LinkClickableSpan(this, link, context), start, end, flags);
				spans.removeSpan(link);
			}
			
			// Re-apply color spans
			ForegroundColorSpan[] colors = spans.getSpans(0, taggedText.length(), ForegroundColorSpan.class);
			
			for (ForegroundColorSpan color : colors) {
				
				int colorToSet = color.getForegroundColor();
				
				int start = spans.getSpanStart(color);
				int end = spans.getSpanEnd(color);
				int flags = spans.getSpanFlags(color);
				
				spans.setSpan(new ForegroundColorSpan(colorToSet), start, end, flags);
				spans.removeSpan(color);
			}
			
			super.setText(spans, type);
		}
		else {
			
			if (!underline) {
				
				super.setText(text, type);
			}
			else {
				
				SpannableString spanText = new SpannableString(text);
				
				// The underline covers the whole text, and the buffer is SPANNABLE whatever type
				// the caller asked for.
				spanText.setSpan(new UnderlineSpan(), 0, text.length(), 0);
				
				super.setText(spanText, BufferType.SPANNABLE);
			}
		}
	}
	
	@Override
	public void setTextColor(int color) {
		
		super.setTextColor(color);
		
		if (shadowShow) {
			
			// The channel sum runs from 0 to 765. White sums to 765, which is not below 612, and
			// gets the darker 545454 shadow; pure red sums to 255 and gets the lighter ACACAC one.
			// Both shadows use radius 1, offset 2 right and 3 down.
			if (612 > (Color.red(color) + Color.green(color) + Color.blue(color))) {
				
				setShadowLayer(1, 2, 3, AppSession.parseColor("ACACAC"));
			}
			else {
				
				setShadowLayer(1, 2, 3, AppSession.parseColor("545454"));
			}
		}
	}
	
	public void setUnderline(boolean underline) {
		
		this.underline = underline;
	}
}
