/*
 * Base activity that receives the app's chat and push broadcasts only while it is in the
 * foreground, through the ActivityEventReceiver it creates in its constructor. Subclasses set
 * listener and showPopups to steer what the receiver does. The receiver also uses session, which
 * is set in onCreate. Every resume also cancels all of the app's shown notifications.
 */
package ralvilin.popup.function;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

public class PopupBaseActivity extends android.support.v4.app.FragmentActivity {

    protected AppSession session;

    public boolean showPopups = true;
    public AppSession.ChatActionListener listener = null;
    public IntentFilter filter = null;

    public BroadcastReceiver receiver = null;

    public PopupBaseActivity() {
        super();
        receiver = new ActivityEventReceiver(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppSession.getInstance(this);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the receiver is registered once per
        // foreground period and never while paused.
        unregisterReceiver(receiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The filter is built on the first resume and reused on every later one.
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction("ralvilin.livechat.refreshed");
            filter.addAction("ralvilin.livechat.active");
            filter.addAction("ralvilin.menu.refresh");
            filter.addAction("ralvilin.push.receive");
        }


        registerReceiver(receiver, filter);
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
