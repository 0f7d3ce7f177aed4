// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. The callers only stop
// it; the stand-in never locates, so there is nothing to stop.
package com.baidu.location;

public class LocationClient {
    public void stop() {
    }
}
