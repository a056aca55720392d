// Stand-in for JAnalytics' BrowseEvent: a page browsed, for how long.
package cn.jiguang.analytics.android.api;

public class BrowseEvent extends Event {
    private String browseId, browseName, browseType;
    private long browseDuration;

    public String getBrowseId() {
        return browseId;
    }

    public void setBrowseId(String browseId) {
        this.browseId = browseId;
    }

    public String getBrowseName() {
        return browseName;
    }

    public void setBrowseName(String browseName) {
        this.browseName = browseName;
    }

    public String getBrowseType() {
        return browseType;
    }

    public void setBrowseType(String browseType) {
        this.browseType = browseType;
    }

    public long getBrowseDuration() {
        return browseDuration;
    }

    public void setBrowseDuration(long browseDuration) {
        this.browseDuration = browseDuration;
    }
}
