// Stand-in for JAnalytics' JAnalyticsInterface (an analytics service): keeps the events in memory.
package cn.jiguang.analytics.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JAnalyticsInterface {
    /** Every event reported, oldest first (tests read it). */
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Empty here; the JAnalytics SDK starts its reporting on init.
     */
    public static void init(Context context) {
    }

    public static void onEvent(Context context, Event event) {
        EVENTS.add(event);
    }
}
