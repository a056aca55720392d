// Stand-in for JAnalytics' Event: an event's key values.
package cn.jiguang.analytics.android.api;

import java.util.HashMap;
import java.util.Map;

public class Event {
    private final Map<String, String> keyValues = new HashMap<>();

    public Event addKeyValue(String key, String value) {
        keyValues.put(key, value);
        return this;
    }

    public Map<String, String> getKeyValues() {
        return keyValues;
    }
}
