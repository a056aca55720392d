/*
 * Converts AMap service points to map LatLng values, and formats distances and durations as text
 * with Chinese units for display.
 */
package com.solleza.fresh.mall.common.helper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationUtils {


    public static LatLng toLatLng(LatLonPoint p){
        return new LatLng(p.getLatitude(),p.getLongitude());
    }

    public static ArrayList<LatLng> toLatLngList(List<LatLonPoint> lps) {
        ArrayList<LatLng> pList = new ArrayList<>();
        for (LatLonPoint p : lps) {
            pList.add(toLatLng(p));
        }
        return pList;
    }

    /**
     * 格式化距离
     */
    public static String formatDistance(int meters) {
        String str;
        // Rounding depends on the range. 12345 m gives 12公里 by integer division, 1500 m gives
        // 1.5公里, 437 m drops to 400米 in 50 m steps, and 7 m gives 0, which is raised to 10米.
        if (meters > 10000) {
            str = (meters / 1000) + "公里";
        } else if (meters > 1000) {
            DecimalFormat df = new DecimalFormat("##0.0");
            str = df.format(meters / 1000f) + "公里";
        } else if (meters > 100) {
            str = (meters / 50 * 50) + "米";
        } else {
            int rounded = meters / 10 * 10;
            if (rounded == 0) rounded = 10;
            str = rounded + "米";
        }
        return str;
    }

    /**
     * 格式化时间
     */
    public static String formatDuration(int seconds) {
        String str;
        // Exactly 3600 s falls into the minutes branch as 60分钟. 3725 s gives 1小时2分钟, with the
        // leftover seconds dropped.
        if (seconds > 3600) {
            str = (seconds / 3600) + "小时" + (seconds % 3600) / 60 + "分钟";
        } else if (seconds >= 60) {
            str = seconds / 60 + "分钟";
        } else {
            str = seconds + "秒";
        }
        return str;
    }
}
