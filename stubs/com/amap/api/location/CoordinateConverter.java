// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

import android.content.Context;

/**
 * 两点间距离（大圆距离，haversine 公式，单位米）
 */
public class CoordinateConverter {
    private static final double EARTH_RADIUS = 6371000.0;

    public CoordinateConverter(Context context) {
    }

    public static float calculateLineDistance(DPoint start, DPoint end) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(end.getLongitude() - start.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a))));
    }
}
