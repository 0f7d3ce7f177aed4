/*
 * Clickable span for a GillSansTextView whose onClick is empty, so tapping the span does nothing.
 */
package ralvilin.popup.function;

import android.text.style.ClickableSpan;
import android.view.View;

final class EmptyClickableSpan extends ClickableSpan {
    final GillSansTextView view;

    EmptyClickableSpan(GillSansTextView view) {
        this.view = view;
    }

    @Override
    public final void onClick(View tv) {
    }
}
