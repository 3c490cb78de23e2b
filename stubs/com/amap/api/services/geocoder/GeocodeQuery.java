// Stand-in for the AMap search SDK (not available here): AMap geocodes only through AMap's
// servers with a key that can't be had here, so this one uses Android's Geocoder.
package com.amap.api.services.geocoder;

/**
 * 地理编码（地名 -> 坐标）查询。城市编码不用：Geocoder 没有按城市过滤
 */
public class GeocodeQuery {
    private final String locationName;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
    }

    String getLocationName() {
        return locationName;
    }
}
