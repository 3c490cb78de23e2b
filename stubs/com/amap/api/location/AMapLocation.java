// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

/**
 * 一次定位结果：由 LocationManager 的一个定位点生成，地址来自 Geocoder（没有时为 ""）；
 * 定位失败时只有错误码（经纬度为 0）
 */
public class AMapLocation {
    private final double latitude;
    private final double longitude;
    private String address = "";
    private int errorCode = 0;

    AMapLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    AMapLocation(int errorCode) {
        this(0, 0);
        this.errorCode = errorCode;
    }

    void setAddress(String address) {
        this.address = address;
    }

    /**
     * 0 为成功；12 为缺少定位权限
     */
    public int getErrorCode() {
        return errorCode;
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
