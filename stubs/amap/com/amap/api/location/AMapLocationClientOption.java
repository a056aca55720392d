// Stand-in for AMap's AMapLocationClientOption: the fix settings, kept as given.
package com.amap.api.location;

public class AMapLocationClientOption {
    /**
     * Only Battery_Saving exists here, while AMap also has high-accuracy and device-sensor modes.
     */
    public enum AMapLocationMode { Battery_Saving }

    private boolean onceLocation;
    private AMapLocationMode locationMode;

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setOnceLocation(boolean once) {
        onceLocation = once;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
    }
}
