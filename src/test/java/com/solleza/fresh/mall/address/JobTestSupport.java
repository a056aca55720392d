/*
 * Gives Robolectric job tests two ways to look at the app: direct HTTP calls to the test shop
 * server, and helpers that read what a RecyclerView or view tree shows. call opens a connection to
 * server.baseUrl() plus the path and sends the session user's access token, so a user must be
 * logged in before call or addresses runs. The list helpers first force a fixed layout, because a
 * list that has not been laid out has no row views to find. The tree searches walk children depth
 * first and stop at the first match.
 */
package com.solleza.fresh.mall.address;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.main.MallApi;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.RuntimeEnvironment;

/** Logs in as the app does, calls the shop server as the app does, and reads lists and dialogs on screen. */
public abstract class JobTestSupport extends AppTestSupport {

    /**
     * Reads the user's addresses from the "data" array of the server's reply to GET /addresses.
     */
    protected JSONArray addresses() throws Exception {
        return call("GET", "/addresses", null).getJSONArray("data");
    }

    /** The shop server as the app calls it, with the logged-in user's token. */
    protected JSONObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Access-Token", SessionManager.getInstance().getUser().getAccessToken());
        if (form != null) {
            c.setDoOutput(true);
            // A body that starts with "{" is sent as JSON; anything else, such as
            // "name=a&phone=1", is sent form-encoded.
            c.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        // The whole reply is read and parsed as one JSON object; HttpURLConnection throws from
        // getInputStream on an error status, so a failing request fails the caller.
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected static int rows(RecyclerView list) {
        layout(list);
        // Zero when the list has no adapter yet or is INVISIBLE or GONE, so a hidden list counts
        // as empty even if its adapter holds items.
        return list.getAdapter() == null || list.getVisibility() != View.VISIBLE ? 0 : list.getAdapter().getItemCount();
    }

    protected static View row(RecyclerView list, int i) {
        layout(list);
        // Null when position i lies outside the laid-out height, since the layout manager only
        // holds views it has laid out.
        return list.getLayoutManager().findViewByPosition(i);
    }

    protected static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Measure comes before layout; together they give the list a fixed 1080 by 4000 area to
        // fill with rows.
        list.layout(0, 0, 1080, 4000);
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, so the result is the first match in depth-first order,
        // or null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static boolean shows(View root, String text) {
        // A matching TextView that is hidden gives false, but the caller's loop goes on through
        // its siblings, so another shown copy of the text still counts.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root.isShown();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    protected static String text(View parent, int id) {
        // The id must name a TextView under parent; otherwise the cast or the null lookup throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
