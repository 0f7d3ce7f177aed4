package ralvilin.popup.main;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

/**
 * Only the end of a map change is handled, so refreshBaiduSearch runs once per gesture or animation and
 * not on every frame.
 */
final class MainMapStatusListener implements BaiduMap.OnMapStatusChangeListener {
    final MainActivity mainActivity;

    MainMapStatusListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onMapStatusChange(MapStatus status) {
    }

    @Override
    public final void onMapStatusChangeFinish(MapStatus status) {
        MainActivity.refreshBaiduSearch(this.mainActivity);
    }

    @Override
    public final void onMapStatusChangeStart(MapStatus status) {
    }
}
