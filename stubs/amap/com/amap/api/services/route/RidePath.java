// Stand-in for AMap's RidePath: a ride's length and time.
package com.amap.api.services.route;

public class RidePath {
    private final float distance;
    private final long duration;

    public RidePath(float distance, long duration) {
        this.distance = distance;
        this.duration = duration;
    }

    /** Metres. */
    public float getDistance() {
        return distance;
    }

    /** Seconds. */
    public long getDuration() {
        return duration;
    }
}
