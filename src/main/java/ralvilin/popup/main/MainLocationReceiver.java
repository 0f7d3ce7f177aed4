/*
 * Turns each "popup.location" broadcast into a move of MainActivity's Baidu map, converting the
 * raw lat/lng with AppSession.convertToBaidu and zooming to the activity's baiduLocationZoom. It
 * reads and writes state it shares with the activity: initialSearchPending, moveToLocation and
 * lastBaiduCenter.
 */
package ralvilin.popup.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;

import ralvilin.popup.function.AppSession;

final class MainLocationReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    MainLocationReceiver(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Before the first search, a fix jumps the map and marks the camera moved. Later fixes
        // animate the map only when moveToLocation was requested, and they clear that request.
        if (intent.getAction().equals("popup.location")) {
            MapStatusUpdate update;
            if (this.mainActivity.initialSearchPending) {
                // lastBaiduCenter keeps the mirrorCoordinates result of the raw fix, not the
                // convertToBaidu value used for the camera.
                this.mainActivity.lastBaiduCenter = AppSession.mirrorCoordinates(intent.getExtras().getDouble("lat"), intent.getExtras().getDouble("lng"));
                update = MapStatusUpdateFactory.newLatLngZoom(AppSession.convertToBaidu(intent.getExtras().getDouble("lat"), intent.getExtras().getDouble("lng")), this.mainActivity.baiduLocationZoom);
                // setMapStatus jumps without animation, so the first view appears at once.
                this.mainActivity.baiduMap.setMapStatus(update);
                MainActivity.markCameraMoved(this.mainActivity);
            } else if (this.mainActivity.moveToLocation) {
                update = MapStatusUpdateFactory.newLatLngZoom(AppSession.convertToBaidu(intent.getExtras().getDouble("lat"), intent.getExtras().getDouble("lng")), this.mainActivity.baiduLocationZoom);
                this.mainActivity.baiduMap.animateMapStatus(update);
                this.mainActivity.moveToLocation = false;
            }
            // Runs for every matching broadcast, even when neither branch moved the map, so the
            // loading indicator is hidden on each fix.
            this.mainActivity.appUtil.hideLoading(this.mainActivity.context);
        }
    }
}
