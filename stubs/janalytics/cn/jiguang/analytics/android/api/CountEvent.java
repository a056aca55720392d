// Stand-in for JAnalytics' CountEvent: a counted event.
package cn.jiguang.analytics.android.api;

public class CountEvent extends Event {
    private String eventId;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }
}
