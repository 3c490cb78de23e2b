// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * 定位参数：单次或按间隔（毫秒）持续定位，是否查地址
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private boolean onceLocation = false;
    private long interval = 2000;
    private boolean needAddress = true;
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * 替身只用 LocationManager 的一个提供者（见 AMapLocationClient），模式只记下
     */
    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    boolean isOnceLocation() {
        return onceLocation;
    }

    long getInterval() {
        return interval;
    }

    boolean isNeedAddress() {
        return needAddress;
    }
}
