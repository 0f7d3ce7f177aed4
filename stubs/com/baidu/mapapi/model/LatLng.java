// Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLng: a latitude/longitude pair
// (BD-09 on the map, or whatever the caller puts in).
package com.baidu.mapapi.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
