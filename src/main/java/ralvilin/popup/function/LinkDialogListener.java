/*
 * Dialog click listener that passes the stored url to the session's inviteFriends on any press,
 * whatever the dialog or button that fired it.
 */
package ralvilin.popup.function;

import android.content.Context;
import android.content.DialogInterface;

final class LinkDialogListener implements DialogInterface.OnClickListener {

    final AppSession session;
    private final Context context;
    private final String url;

    LinkDialogListener(AppSession session, Context context, String url) {
        this.session = session;
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.session.inviteFriends(this.context, this.url);
    }
}
