/*
 * Opens every activity that the package manager lists for the app, one after another. First it
 * logs in and sets up MainActivity, then waits until Hawk holds the city data. EXTRAS maps an
 * activity's class name to a filler that puts the extras that activity reads; an activity absent
 * from the map gets a bare intent. Each activity is set up and given 300 ms of looper time. Any
 * Throwable is recorded with the class name and the loop moves on, so the test fails once at the
 * end, listing every failure.
 */
package com.solleza.fresh.mall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import com.orhanobut.hawk.Hawk;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.GoodsDetail;
import com.solleza.fresh.mall.baen.GoodsOrder;
import com.solleza.fresh.mall.baen.HBGoods;
import com.solleza.fresh.mall.baen.Hongbao;
import com.solleza.fresh.mall.baen.Invoice;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest opens with the extras its code reads, as a logged-in user after the home page. */
public class ManifestActivitiesTest extends AppTestSupport {

    /**
     * Keyed by the full class name, which is what ActivityInfo.name holds, so the lookup in the
     * test matches directly.
     */
    private static final Map<String, Consumer<Intent>> EXTRAS = new HashMap<>();

    private static void put(String name, Consumer<Intent> fill) {
        // Entries are written relative to the app's package, and this prefixes it.
        EXTRAS.put("com.solleza.fresh.mall." + name, fill);
    }

    static {
        put("address.ui.activity.MapActivity", i -> i.putExtra("KEY_FROM_ACTIVITY", "AddNewAddressActivity"));
        put("goods.ui.activity.CommentActivity", i -> i.putExtra("GOODS", new GoodsDetail()));
        put("goods.ui.activity.ConfirmOrderActivity", i -> i.putExtra("KEY_CART_GOODS", carts()));
        put("goods.ui.activity.GoodsListActivity", i -> i.putExtra("KEY_GOODS_LIST", carts()));
        put("goods.ui.activity.GoodsDetailActivity", i -> i.putExtra("goodsId", 1));
        put("goods.ui.activity.SelectPaymentActivity", i -> i.putExtra("goodsOrder", order()));
        put("order.ui.activity.CommitCommentActivity", i -> i.putExtra("KEY_GOODS", order()));
        put("order.ui.activity.ApplyRefundActivity", i -> i.putExtra("KEY_ORDER", order()));
        put("order.ui.activity.LogisticsActivity", i -> i.putExtra("EXTRA_KEY_ORDER_NO", "1"));
        put("order.ui.activity.OrderDetailActivity", i -> i.putExtra("EXTRA_KEY_USER_ORDER_NO", "1"));
        put("home.ui.TimeLimitActivity", i -> i.putExtra("KEY_DISCOUNT_ID", "1"));
        put("home.ui.CustomHomeActivity", i -> i.putExtra("PAGE_ID", 2));
        put("main.ui.activity.VideoPlayerActivity", i -> i.putExtra("KEY_VIDEO_URL", "http://localhost/v.mp4"));
        put("main.ui.activity.WebViewActivity", i -> i.putExtra("ROUTE_RULE", new RouteRule("http://localhost/")));
        put("seafood.ui.activity.ConfirmOrderByHBActivity", i -> i.putExtra("KEY_HONGBAO", new Hongbao()));
        put("seafood.ui.activity.SeafoodHBConfirmActivity", i -> i.putExtra("KEY_HONGBAO_GOODS", new HBGoods()));
        put("invoice.ui.InvoiceDetailActivity", i -> i.putExtra("KEY_INVOICE", new Invoice()));
        put("invoice.ui.CreateInvoiceActivity", i -> {
            ArrayList<GoodsOrder> orders = new ArrayList<>();
            orders.add(order());
            i.putExtra("KEY_ORDERS", orders);
        });
    }

    /**
     * Builds a one-item list on every call, so each intent gets its own list.
     */
    private static ArrayList<Cart> carts() {
        ArrayList<Cart> carts = new ArrayList<>();
        carts.add(new Cart());
        return carts;
    }

    /**
     * An order with id 1 and order number "1"; several screens take it as their extra.
     */
    private static GoodsOrder order() {
        GoodsOrder order = new GoodsOrder();
        order.setOrderId(1);
        order.setOrderNo("1");
        return order;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Logging in first gives a user to the screens that need one.
        login("13800138000");
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity stores the city data in Hawk once its reply arrives; waiting for it here
        // means every later screen finds it there.
        waitUntil(() -> Hawk.contains("HAWK_KEY_CITY_DATA"));
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(context, info.name);
            // Activities with no entry in EXTRAS get an intent without extras.
            EXTRAS.getOrDefault(info.name, i -> { }).accept(intent);
            try {
                // The class is loaded by the name from the manifest, so a listed class that cannot
                // be loaded also ends up in failed rather than stopping the loop.
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent).setup();
                // The 300 ms lets posted work and quick replies run inside the try, so errors
                // raised after setup are caught and named here too.
                settle(300);
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(info.name + ": " + e);
            }
        }
        // Comparing against the empty string puts every failure into the assertion message, not
        // just the first.
        assertEquals("", String.join("\n", failed));
    }
}
