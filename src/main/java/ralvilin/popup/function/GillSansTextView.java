/*
 * Text label that draws its text in one of four Gill Sans font files picked by bold and italic
 * flags, with the same font choice and shadow rule as GillSansEditTextView. setText treats
 * non-null text as HTML. Raw newlines become br tags before parsing, link spans become
 * EmptyClickableSpans with link movement turned on, and colour spans are rebuilt. The underline
 * flag then underlines the whole parsed text. Null text goes straight to TextView.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import ralvilin.popup.R;

public class GillSansTextView extends TextView {

	// Private variables
	private boolean shadowShow = false;
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private Context context;

	// Constructors
	public GillSansTextView(Context context) {

		this(context, null);
	}

	public GillSansTextView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public GillSansTextView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		this.context = context;

		if (attrs != null) {

			// Indexes 0, 1 and 2 read bold, italic and underline, each false by default.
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

			// Bold picks the regular or italic file, otherwise the light ones; a load failure
			// leaves the current typeface in place.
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
	 * Stores the flag only; the font changes at the next setFontStyle.
	 */
	public void setBold(boolean bold) {

		this.bold = bold;
	}

	/**
	 * For example "i" alone selects GillSans-LightItalic.ttf and clears bold and underline.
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

		if (text != null) {

			// Replace all newline characters with line break tags
			String line = text.toString().replace("\n", "<br>");

			// Parse HTML markup
			CharSequence taggedText = Html.fromHtml(line.toString());
			SpannableStringBuilder spans = new SpannableStringBuilder(taggedText);

			// Replace link spans with clickable spans
			URLSpan[] links = spans.getSpans(0, taggedText.length(), URLSpan.class);

			// Link movement lets the replacement clickable spans respond to taps; it is set only
			// when the parsed text has a link.
			if (links.length > 0) {

				setMovementMethod(LinkMovementMethod.getInstance());
			}

			for (URLSpan link : links) {

				int start = spans.getSpanStart(link);
				int end = spans.getSpanEnd(link);
				int flags = spans.getSpanFlags(link);

				spans.setSpan(new EmptyClickableSpan(this), start, end, flags);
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

			// Non-null text is set as SPANNABLE whatever type the caller passed.
			if (!underline) {

				super.setText(spans, BufferType.SPANNABLE);
			}
			else {

				SpannableString spanText = new SpannableString(spans);

				spanText.setSpan(new UnderlineSpan(), 0, spans.length(), 0);

				super.setText(spanText, BufferType.SPANNABLE);
			}
		}
		else {

			super.setText(text, type);
		}
	}

	@Override
	public void setTextColor(int color) {

		super.setTextColor(color);

		if (shadowShow) {

			// A mid grey of 128 per channel sums to 384, below 612, so it gets the ACACAC shadow
			// with radius 1, offset 2 right and 3 down.
			if (612 > (Color.red(color) + Color.green(color) + Color.blue(color))) {

				setShadowLayer(1, 2, 3, AppSession.parseColor("ACACAC"));
			}
			else {

				setShadowLayer(1, 2, 3, AppSession.parseColor("545454"));
			}
		}
	}

	/**
	 * Read by the next setText, which then underlines the whole text.
	 */
	public void setUnderline(boolean underline) {

		this.underline = underline;
	}
}
