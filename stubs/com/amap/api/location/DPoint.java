// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * 坐标点；构造参数顺序按调用方：(经度, 纬度)
 */
public class DPoint {
    private final double longitude;
    private final double latitude;

    public DPoint(double longitude, double latitude) {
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
