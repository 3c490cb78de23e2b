// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * 坐标点；构造参数顺序同 SDK：(纬度, 经度)
 */
public class DPoint {
    private final double longitude;
    private final double latitude;

    public DPoint(double latitude, double longitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
