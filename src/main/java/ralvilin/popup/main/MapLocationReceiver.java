/*
 * Receiver for location broadcasts on the location screen. If a locate click left pendingAnimate
 * set, it converts the broadcast lat and lng with AppSession.convertToBaidu and animates the Baidu
 * map there at the activity's zoom. It then clears the flag so later fixes don't move the map.
 * Loading is hidden on every matching broadcast.
 */
package ralvilin.popup.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ralvilin.popup.function.AppSession;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;

final class MapLocationReceiver extends BroadcastReceiver {
    final PopLocationActivity activity;

    MapLocationReceiver(PopLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        PopLocationActivity activity = this.activity;
        if (intent.getAction().equals("popup.location")) {
            if (activity.pendingAnimate) {
                MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(AppSession.convertToBaidu(intent.getExtras().getDouble("lat"), intent.getExtras().getDouble("lng")), activity.baiduZoom);
                activity.baiduMap.animateMapStatus(update);
                activity.pendingAnimate = false;
            }
            AppSession.hideLoading(activity.context);
        }
    }
}
