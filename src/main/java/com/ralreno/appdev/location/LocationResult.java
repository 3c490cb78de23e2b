/*
 * Plain holder for one fix (latitude, longitude and address text), filled either by field
 * assignment or by the three-argument constructor.
 */
package com.ralreno.appdev.location;

/**
 * @Description: 位置返回值
 */
public class LocationResult {
    public double latitude;
    public double longitude;
    public String address;

    public LocationResult() {
    }

    public LocationResult(double lat, double lon, String address) {
        this.latitude = lat;
        this.longitude = lon;
        this.address = address;
    }
}
