/*
 * Handles a tap on a row of an alert dialog's list by reading that row's ContentValues from the
 * list's LabelAdapter, routing on two optional URL keys, and then dismissing the dialog. A jump-to
 * URL takes priority. Otherwise a next-page URL is checked in turn against the chat-activation
 * scheme, then a "popup" prefix, and failing both is broadcast within the app when the context is
 * an Activity.
 */
package ralvilin.popup.function;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class AlertItemClickListener implements AdapterView.OnItemClickListener {
    final AppSession owner;
    private final AlertDialogLayout listHost;
    private final Context context;
    private final Dialog dialog;

    AlertItemClickListener(AppSession owner, AlertDialogLayout listHost, Context context, Dialog dialog) {
        this.owner = owner;
        this.listHost = listHost;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is fetched through the host's list rather than the parent argument, so that
        // adapter must be a LabelAdapter holding ContentValues or the casts throw
        // ClassCastException.
        ListView list = listHost.getListView();
        LabelAdapter adapter = (LabelAdapter) list.getAdapter();
        ContentValues item = (ContentValues) adapter.getItem(position);
        String buttonJumpTo = null;
        if (item.containsKey("alertBoxButtonJumpToPageURL")) {
            buttonJumpTo = item.getAsString("alertBoxButtonJumpToPageURL");
        }
        String buttonNextPage = null;
        if (item.containsKey("alertBoxButtonNextPageURL")) {
            buttonNextPage = item.getAsString("alertBoxButtonNextPageURL");
        }
        // Only one action runs. When both keys are present, the jump-to URL is used and the
        // next-page URL is ignored.
        if (buttonJumpTo != null) {
            AppSession.closeAndNavigate(context, context, buttonJumpTo);
        } else if (buttonNextPage != null) {
            if (buttonNextPage.equalsIgnoreCase("pop://activatechatroom")) {
                if (AppSession.lockedChatSenderId != null) {
                    AppSession.activateChat(context, AppSession.lockedChatSenderId);
                }
                // lockedChatSenderId is consumed here, cleared whether or not a chat was activated.
                AppSession.lockedChatSenderId = null;
            } else if (buttonNextPage.startsWith("popup")) {
                AppSession.openUrl(buttonNextPage, context, null);
            } else if (context instanceof Activity) {
                // setPackage limits the broadcast to this app's own package, and the next-page URL
                // travels in the nextPageURL extra.
                Intent intent = new Intent("ralvilin.scanad.alertDialog");
                intent.putExtra("nextPageURL", buttonNextPage);
                intent.setPackage(context.getPackageName());
                ((Activity) context).sendBroadcast(intent);
            }
        }
        // Dismissal happens on every path, including when neither key is present or a non-Activity
        // context skips the broadcast.
        dialog.dismiss();
    }
}
