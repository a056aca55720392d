// Stand-in for AMap's CloudSearch: searches the places table that the shop server serves
// (GET {shop.server.url}/amap/cloud/around or /amap/cloud/local) off the main thread, and answers on it.
package com.amap.api.services.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CloudSearch {
    public interface OnCloudSearchListener {
        void onCloudSearched(CloudResult result, int resultCode);

        void onCloudItemDetailSearched(CloudItemDetail detail, int resultCode);
    }

    /** Around a point (radius in metres), or in a city. */
    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;
        private final String city;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
            this.city = null;
        }

        public SearchBound(String city) {
            this.center = null;
            this.radius = 0;
            this.city = city;
        }
    }

    public static class Query {
        private final String tableId;
        private final String keyword;
        private final SearchBound bound;

        public Query(String tableId, String keyword, SearchBound bound) {
            this.tableId = tableId;
            this.keyword = keyword;
            this.bound = bound;
        }
    }

    /** Stand-in's code for a search that could not reach or read the places table. */
    private static final int CODE_FAILED = 1900;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnCloudSearchListener listener;

    public CloudSearch(Context context) {
    }

    public void setOnCloudSearchListener(OnCloudSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Each search runs on a new thread and always ends in exactly one onCloudSearched call on the
     * main thread. On any failure the result holds an empty list, never null, and the code is
     * CODE_FAILED rather than one of AMap's own error codes.
     */
    public void searchCloudAsyn(final Query query) {
        new Thread(() -> {
            ArrayList<CloudItem> items = new ArrayList<>();
            int code = AMapException.CODE_AMAP_SUCCESS;
            try {
                items = fetch(url(query));
            } catch (Exception e) {
                code = CODE_FAILED;
            }
            final CloudResult result = new CloudResult(items);
            final int resultCode = code;
            main.post(() -> {
                if (listener != null) listener.onCloudSearched(result, resultCode);
            });
        }).start();
    }

    private static String url(Query q) throws Exception {
        SearchBound b = q.bound;
        // The server base comes from the shop.server.url system property, falling back to
        // localhost:8080, instead of AMap's cloud service.
        String base = System.getProperty("shop.server.url", "http://localhost:8080") + "/amap/cloud/";
        String common = "keyword=" + encode(q.keyword) + "&tableId=" + encode(q.tableId);
        if (b.city != null) {
            return base + "local?city=" + encode(b.city) + "&" + common;
        }
        return base + "around?lat=" + b.center.getLatitude() + "&lng=" + b.center.getLongitude()
                + "&radius=" + b.radius + "&" + common;
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static ArrayList<CloudItem> fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            conn.disconnect();
        }
        JSONObject body = JSON.parseObject(out.toString("UTF-8"));
        if (body.getIntValue("code") != 0) throw new Exception(body.getString("message"));
        JSONArray data = body.getJSONArray("data");
        ArrayList<CloudItem> items = new ArrayList<>();
        for (int i = 0; data != null && i < data.size(); i++) {
            JSONObject o = data.getJSONObject(i);
            items.add(new CloudItem(o.getString("id"), o.getString("title"), o.getString("snippet"),
                    new LatLonPoint(o.getDoubleValue("lat"), o.getDoubleValue("lng")), o.getIntValue("distance")));
        }
        return items;
    }
}
