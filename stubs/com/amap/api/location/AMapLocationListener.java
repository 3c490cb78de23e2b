// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * 定位结果回调（在主线程）
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation aMapLocation);
}
