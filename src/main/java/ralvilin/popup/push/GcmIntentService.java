package ralvilin.popup.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ralvilin.popup.function.AppSession;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Static and cycled 2, 3, 4, 5, 1. A sixth message reuses an earlier id and replaces that
     * notification, so at most five show at once.
     */
    public static int notificationId = 1;
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // Empty extras skip all handling, but the intent is still completed below.
        if (!extras.isEmpty()) {
            // Filter messages based on message type.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Here the message is vibrated (500 ms) and rebroadcast as "ralvilin.push.receive"
                // for the app to handle instead of being posted as a notification.
                if (!AppSession.enabled) {
                    final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(500);

                    String msg = extras.getString("message");

                    final Intent receiveIntent = new Intent("ralvilin.push.receive");
                    receiveIntent.putExtra("message", msg);
                    if (extras.containsKey("l")) {
                        // The "l" value is passed on under "nextPageURL".
                        String nextPageURL = extras.getString("l");
                        receiveIntent.putExtra("nextPageURL", nextPageURL);
                    }
                    sendBroadcast(receiveIntent);

                } else {
                    Log.d("msg", String.valueOf(extras));

                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationId == 5) {
                        notificationId = 1;
                    } else {
                        notificationId++;
                    }

                    // Missing keys leave these null, giving a notification without a title or
                    // text.
                    String url = null;
                    String title = null;
                    String msg = null;

                    if (extras.containsKey("l"))
                        url = extras.getString("l");

                    if (extras.containsKey("title"))
                        title = extras.getString("title");
                    if (extras.containsKey("message"))
                        msg = extras.getString("message");

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    if (extras.containsKey("l"))
                        viewIntent.setData(Uri.parse(extras.getString("l")));
                    else
                        viewIntent.setData(Uri.parse("popup://"));
                    // FLAG_ACTIVITY_CLEAR_TOP is set so that the matching activity already open is
                    // brought forward and the ones above it are closed.
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The notification id also serves as the request code, so each slot has its
                    // own intent, and FLAG_CANCEL_CURRENT replaces the older intent in that slot.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                    .setSmallIcon(getApplicationInfo().icon)
                                    .setContentTitle(title)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                    .setContentText(msg)
                                    .setVibrate(new long[]{0, 100, 200, 300})
                                    .setAutoCancel(true);
                    builder.setContentIntent(pendingIntent);
                    notificationManager.notify(notificationId, builder.build());
                }
                // Runs after both branches.
                AppSession.getInstance(this).sendDeviceInfo(this, false);
                AppSession.fetchMessengerUpdates(this);
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
