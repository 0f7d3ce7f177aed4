/*
 * Opens the stored url through the session's openUrl whenever the attached view is tapped, passing
 * null as the third argument.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.view.View;

final class UrlClickListener implements View.OnClickListener {

    final AppSession session;
    private final String url;
    private final Context context;

    UrlClickListener(AppSession session, String url, Context context) {
        this.session = session;
        this.url = url;
        this.context = context;
    }

    @Override
	public void onClick(View v) {
		AppSession.openUrl(this.url, context, null);
	}

}
