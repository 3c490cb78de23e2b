// Stand-in for the AMap search SDK (not available here): AMap geocodes only through AMap's
// servers with a key that can't be had here, so this one uses Android's Geocoder.
package com.amap.api.services.geocoder;

/**
 * 逆地理编码得到的地址；没有地址时 getFormatAddress() 为 null
 */
public class RegeocodeAddress {
    private final String formatAddress;

    RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
