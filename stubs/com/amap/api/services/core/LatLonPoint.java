// Stand-in for the AMap search SDK (not available here): AMap geocodes only through AMap's
// servers with a key that can't be had here, so this one uses Android's Geocoder.
package com.amap.api.services.core;

/**
 * 经纬度点；构造参数顺序同 SDK：(纬度, 经度)
 */
public class LatLonPoint {
    private final double longitude;
    private final double latitude;

    public LatLonPoint(double latitude, double longitude) {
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
