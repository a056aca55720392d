// Stand-in for AMap's RidePath: a ride's length and time.
package com.amap.api.services.route;

public class RidePath {
    private float distance;
    private long duration;

    /** Metres. */
    public float getDistance() {
        return distance;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }
}
