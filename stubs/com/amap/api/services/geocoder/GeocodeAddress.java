// Stand-in for the AMap search SDK (not available here): AMap geocodes only through AMap's
// servers with a key that can't be had here, so this one uses Android's Geocoder.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * 地理编码的一个结果：坐标和区域编码（Geocoder 的邮政编码，没有时为 ""）
 */
public class GeocodeAddress {
    private final LatLonPoint latLonPoint;
    private final String adcode;

    GeocodeAddress(LatLonPoint latLonPoint, String adcode) {
        this.latLonPoint = latLonPoint;
        this.adcode = adcode;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getAdcode() {
        return adcode;
    }
}
