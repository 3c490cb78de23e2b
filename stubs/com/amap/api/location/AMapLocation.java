// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * 一次定位结果：由 LocationManager 的一个定位点生成，地址来自 Geocoder（没有时为 ""）
 */
public class AMapLocation {
    private final double latitude;
    private final double longitude;
    private String address = "";

    AMapLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    void setAddress(String address) {
        this.address = address;
    }

    /**
     * 只由定位点生成，所以总是 0（成功）
     */
    public int getErrorCode() {
        return 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
