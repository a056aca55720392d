// Stand-in for AMap's AMapLocation: a location fix.
package com.amap.api.location;

/**
 * Unlike AMap's class, this does not extend Location.
 */
public class AMapLocation {
    private final double latitude;
    private final double longitude;
    private final String cityCode;

    public AMapLocation(double latitude, double longitude, String cityCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.cityCode = cityCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCityCode() {
        return cityCode;
    }
}
