// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener: told of a fix.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
