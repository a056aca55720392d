/*
 * Shared helpers for the feature tests: they find fragment pages, list rows, visible texts and
 * views by text, and turn callback-based API calls into blocking calls. Every helper that depends
 * on asynchronous work polls with waitUntil instead of sleeping. login extends the base login so
 * that, before any screen is built, the session also holds the user-related info and a delivery
 * scope.
 */
package com.solleza.fresh.mall.seafood;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.solleza.common.callback.ActionCallback;
import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Place;
import com.solleza.fresh.mall.baen.TodayRecommend;
import com.solleza.fresh.mall.baen.page.PageInfo;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.home.presenter.HomePresenter;
import com.solleza.fresh.mall.main.MallApi;
import java.util.function.Consumer;
import org.robolectric.RuntimeEnvironment;

/** Logs in as the app does and finds what the screens show (pages, list rows, texts, dialogs). */
public abstract class JobSupport extends AppTestSupport {

    /**
     * Returns the root view of the i-th fragment, in fragment-manager order; the activity must be
     * a FragmentActivity, or the cast fails.
     */
    protected static View page(Activity a, int i) {
        return ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(i).getView();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose exact text matches
     * and which is shown, meaning it and all its ancestors are visible; returns null when nothing
     * matches.
     */
    protected static View withText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }

    protected <T> T fetch(Consumer<ModelCallback<T>> call) {
        // A one-element array lets the anonymous callback store its result where this method can
        // read it.
        Object[] box = {null};
        call.accept(new ModelCallback<T>() {
            @Override public void onSuccess(T t) { box[0] = t; }
            // A failure is stored rather than thrown, so it is rethrown on the test thread instead
            // of inside the callback.
            @Override public void onFailure(String message) { box[0] = new AssertionError(message); }
        });
        // A success that delivers null leaves the box empty, so the wait never ends for it.
        waitUntil(() -> box[0] != null);
        if (box[0] instanceof AssertionError) throw (AssertionError) box[0];
        return (T) box[0];
    }

    protected static View row(View page, int i) {
        return row(page, i, R.id.recyclerView);
    }

    /**
     * Rows are the list's current child views, not adapter positions, so only rows that fit into
     * the 1600 px layout can be reached.
     */
    protected static View row(View page, int i, int listId) {
        RecyclerView list = page.findViewById(listId);
        waitUntil(() -> {
            // Each poll measures and lays out the list at exactly 480×1600, because a RecyclerView
            // creates its child views only during layout; without this getChildCount could stay at
            // zero.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            return list.getChildCount() > i;
        });
        return list.getChildAt(i);
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs in through the app's own API, as LoginPresenter does, at the seeded delivery place. */
    @Override
    protected void login(String phone) {
        super.login(phone);
        // done is an array so the callback can set it; a failure throws inside the callback
        // instead of completing.
        boolean[] done = {false};
        ActionCallback cb = new ActionCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        };
        new MallApi().getUserRelatedInfo(cb);
        waitUntil(() -> done[0]);
        // The presenter is driven with a view that ignores every result; only its side effect on
        // the session matters here.
        new HomePresenter(new HomePresenter.HomeView() {
            @Override public void showTodayRecommend(TodayRecommend t) { }
            @Override public void showPageInfo(PageInfo p) { }
            @Override public void onResult(String r) { }
        }).selectPlace(new Place(1, "五一广场", "福州市鼓楼区五一中路", 26.0745, 119.2966));
        // Selecting a place ends only when the session holds a delivery scope, which later
        // checkout tests depend on.
        waitUntil(() -> SessionManager.getInstance().getDeliveryScope() != null);
    }
}
