/*
 * Clickable span that wraps a URLSpan inside a GillSansEditTextView. On tap, it passes the span's
 * URL and the stored context to AppSession.openUrl, so links go through the app's own URL
 * handling.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

final class LinkClickableSpan extends ClickableSpan {
    final GillSansEditTextView view;
    private final URLSpan span;
    private final Context context;

    LinkClickableSpan(GillSansEditTextView view, URLSpan span, Context context) {
        this.view = view;
        this.span = span;
        this.context = context;
    }

    @Override
    public final void onClick(View tv) {
        AppSession.openUrl(span.getURL(), context, null);
    }
}
