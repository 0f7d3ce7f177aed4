// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker: a marker on a BaiduMap, made from
// MarkerOptions.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    private final boolean draggable;
    private final Bundle extraInfo;
    private BitmapDescriptor icon;

    Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
        extraInfo = options.extraInfo;
        icon = options.icon;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
