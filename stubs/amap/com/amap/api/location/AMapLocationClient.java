// Stand-in for AMap's AMapLocationClient (the location device can't run here): reports this machine's
// location from the system property amap.location = "lat,lng[,cityCode]" (default Fuzhou), once, on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option;
    private final Runnable report = () -> {
        if (listener != null) listener.onLocationChanged(currentLocation());
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    // The machine does not move, so one fix is all there is to report.
    public void startLocation() {
        // Posts one fix whatever the option's onceLocation says, while AMap's client keeps
        // reporting at intervals unless once-location is set.
        main.post(report);
    }

    public void stopLocation() {
        main.removeCallbacks(report);
    }

    private static AMapLocation currentLocation() {
        String[] parts = System.getProperty("amap.location", "26.074268,119.296389,0591").split(",");
        return new AMapLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                parts.length > 2 ? parts[2].trim() : "");
    }
}
