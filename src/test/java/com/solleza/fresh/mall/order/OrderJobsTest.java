/*
 * Drives the order screens end to end against the shop server held in the inherited server field.
 * Orders are placed and paid through the app's own API classes, activities are built with
 * Robolectric, and their views are clicked and read. Each test logs in first and then creates the
 * orders it needs, so row counts such as 10 or 3 include orders the user already has on the
 * server. API results are collected in Result and awaited before the test goes on. Dialog buttons
 * are pressed through tap, which holds Volley's queue so answers land after the dialog closes; age
 * and direct edits of the server's order map shift times and states.
 */
package com.solleza.fresh.mall.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.solleza.common.callback.ActionCallback;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.widget.RatingBar;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.Comment;
import com.solleza.fresh.mall.baen.GoodsOrder;
import com.solleza.fresh.mall.common.helper.CartManager;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.goods.GoodsApi;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.network.volley.VolleyManager;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.order.ui.activity.ApplyRefundActivity;
import com.solleza.fresh.mall.order.ui.activity.CommitCommentActivity;
import com.solleza.fresh.mall.order.ui.activity.LogisticsActivity;
import com.solleza.fresh.mall.order.ui.activity.OrderDetailActivity;
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity;
import com.solleza.fresh.mall.pay.OrderPayApi;
import com.solleza.fresh.mall.seafood.HongbaoOrderApi;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import shopserver.ShopServer;

/** The order jobs J32–J38 as the user runs them, against the shop server stand-in. */
public class OrderJobsTest extends AppTestSupport {
    /**
     * Account every test logs in with; its balance starts at 500.00, as the pay dialog shows.
     */
    static final String PHONE = "13800138000";

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void orderListTabsSearchPagingAndRowOpensDetail() {
        login();
        String no = "";
        // Nine new unpaid orders plus those the user already has make eleven, one more than a
        // page; no keeps the newest order number for the search below.
        for (int i = 0; i < 9; i++) no = newOrder(9, 1);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The first page holds 10 orders.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        // On a phone screen the list, under the search bar, lays out its first row.
        waitUntil(() -> rv.getChildCount() > 0 && rv.getChildAt(0).getHeight() > 0);
        // Showing the last row of the first page makes the list ask for the next page, which
        // brings the eleventh order.
        rv.scrollToPosition(9);
        row(rv, 9);
        waitUntil(() -> rv.getAdapter().getItemCount() == 11);

        TabLayout tabs = list.findViewById(R.id.tabLayout);
        // Tab 1 lists only unpaid orders, exactly the nine placed above; tab 4 holds the one order
        // already waiting for a review.
        tabs.getTabAt(1).select();
        waitUntil(() -> rv.getAdapter().getItemCount() == 9);
        assertEquals("待付款", text(row(rv, 0), R.id.tv_order_status));
        tabs.getTabAt(4).select();
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("待评价", text(row(rv, 0), R.id.tv_order_status));

        tabs.getTabAt(0).select();
        FloatingSearchView search = list.findViewById(R.id.floating_search_view);
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.requestFocus();
        // Typing an order number filters the list down to that single order.
        input.setText(no);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(no, text(row(rv, 0), R.id.tv_order_no));

        // The row's item area opens the detail screen; detail() then builds it from the started
        // intent and waits until its amounts have loaded.
        row(rv, 0).findViewById(R.id.layout_items).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("待付款", text(detail(next).findViewById(R.id.tv_order_status)));
    }

    @Test
    public void payUnpaidOrderFromTheListByBalance() {
        login();
        newOrder(9, 1);
        OrderListActivity list = listAt(1);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.tv_order_pay).performClick();
        // One unit of goods 9 costs 30.90 to pay.
        assertEquals("30.90", text(last(list, R.id.tv_payment)));
        tap(last(list, R.id.tv_to_pay));
        // A balance payment shows the success text and also drops the order from the unpaid tab.
        waitUntil(() -> shown(list, "订单支付成功") && rv.getAdapter().getItemCount() == 0);
        // The balance is read in cents: 50000 minus 3090 leaves 46910.
        assertEquals("46910", balance());
    }

    @Test
    public void payDialogFitsEachOrderAndAlipayReportsItsResult() {
        login();
        newOrder(9, 1);
        newOrder(4, 6);
        OrderListActivity list = listAt(1);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // Rows run newest first, so row 1 is the 9×1 order at 30.90 and row 0 the 4×6 order at
        // 519.40, which is more than the 500.00 balance.
        row(rv, 1).findViewById(R.id.tv_order_pay).performClick();
        assertEquals("30.90", text(last(list, R.id.tv_payment)));
        assertTrue(shown(list, "余额支付(余额 500.00)"));
        tap(last(list, R.id.iv_close));

        // Over the balance: no balance option, and the amount is this order's.
        row(rv, 0).findViewById(R.id.tv_order_pay).performClick();
        assertEquals("519.40", text(last(list, R.id.tv_payment)));
        View dialog = (View) last(list, R.id.tv_payment).getParent().getParent();
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_pay_balance).getVisibility());
        // WeChat, chosen for it, asks the server for pay data and hands it to WeChat, which this device lacks.
        tap(last(list, R.id.tv_to_pay));
        // The WeChat tap shows nothing here; settle gives its request time to finish before the
        // next dialog opens.
        settle(300);
        row(rv, 0).findViewById(R.id.tv_order_pay).performClick();
        last(list, R.id.iv_alipay).performClick();
        tap(last(list, R.id.tv_to_pay));
        // Before a result status is set, the Alipay call comes back as cancelled; after status
        // 9000 the next attempt succeeds.
        waitUntil(() -> shown(list, "付款取消"));
        tap(last(list, R.id.tv_ok));
        PayTask.setResultStatus("9000");
        row(rv, 0).findViewById(R.id.tv_order_pay).performClick();
        last(list, R.id.iv_alipay).performClick();
        tap(last(list, R.id.tv_to_pay));
        waitUntil(() -> shown(list, "订单支付成功"));
    }

    @Test
    public void payFromTheDetailByBalance() {
        login();
        Activity d = detail(detailIntent(newOrder(9, 1)));
        d.findViewById(R.id.tv_order_pay).performClick();
        tap(last(d, R.id.tv_to_pay));
        // Payment on the detail screen reloads the order: the wait-to-send label appears and the
        // pay button goes.
        waitUntil(() -> d.findViewById(R.id.tv_wait_send).getVisibility() == View.VISIBLE);
        assertEquals("订单支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.findViewById(R.id.tv_order_pay).getVisibility());
        assertEquals("46910", balance());
    }

    @Test
    public void alipayOnTheDetailShowsTheOrderPaidAndItsCountdownEnds() {
        login();
        Activity d = detail(detailIntent(newOrder(9, 1)));
        PayTask.setResultStatus("9000");
        d.findViewById(R.id.tv_order_pay).performClick();
        last(d, R.id.iv_alipay).performClick();
        tap(last(d, R.id.tv_to_pay));
        waitUntil(() -> shown(d, "订单支付成功"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_wait_send).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_order_pay).getVisibility());
        // Eleven minutes is past the unpaid countdown, yet a paid order still offers no buy-again,
        // unlike the unpaid case in detailShowsTotalsCountsDownAndBuysAgain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(View.GONE, d.findViewById(R.id.tv_order_buy_again).getVisibility());
    }

    /** The order was closed meanwhile (here from another screen): WeChat's pay request is refused, and the user is told. */
    @Test
    public void aRefusedWechatPayRequestIsReported() {
        login();
        String no = newOrder(9, 1);
        Activity d = detail(detailIntent(no));
        Result<String> cancelled = new Result<>();
        // Cancels through OrderModel after the detail screen has loaded, so the screen still
        // offers pay for an order the server has closed.
        new OrderModel().cancelOrder(no, "", cancelled);
        cancelled.await();
        d.findViewById(R.id.tv_order_pay).performClick();
        last(d, R.id.iv_wechat).performClick();
        tap(last(d, R.id.tv_to_pay));
        waitUntil(() -> "订单已支付或已关闭".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Scroll events at the list's bottom before the next page arrives ask for that page once. */
    @Test
    public void theNextPageIsAskedForOnce() {
        login();
        for (int i = 0; i < 9; i++) newOrder(9, 1);
        OrderListActivity list = listAt(0);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 10);
        // Two calls in a row, before the first page request answers; only one of them may reach
        // the server.
        list.loadMore();
        list.loadMore();
        waitUntil(() -> rv.getAdapter().getItemCount() > 10);
        // Gives a duplicate page time to arrive; the count staying at 11 shows none did.
        settle(500);
        assertEquals(11, rv.getAdapter().getItemCount());
    }

    @Test
    public void cancelAndDeleteOrdersFromTheListAfterConfirming() {
        login();
        newOrder(9, 1);
        OrderListActivity list = listAt(0);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // Three rows: the new unpaid order first, then two the user already has, the third of them
        // completed.
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        row(rv, 0).findViewById(R.id.tv_order_cancel).performClick();
        assertTrue(shown(list, "取消/删除 订单操作不可逆,是否确定?"));
        // The first tap confirms the cancel; the second one dismisses the success message.
        tap(last(list, R.id.tv_ok));
        waitUntil(() -> shown(list, "订单取消成功"));
        tap(last(list, R.id.tv_ok));
        // A cancelled order stays in the list and now offers delete.
        assertEquals("已取消", text(row(rv, 0), R.id.tv_order_status));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.tv_order_delete).getVisibility());

        assertEquals("已完成", text(row(rv, 2), R.id.tv_order_status));
        row(rv, 2).findViewById(R.id.tv_order_delete).performClick();
        tap(last(list, R.id.tv_ok));
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("删除订单成功", ShadowToast.getTextOfLatestToast());
        Result<List<GoodsOrder>> left = new Result<>();
        // Reads page 0 from the server rather than the screen, to check the delete removed the
        // order there and the cancelled one is stored as CLOSE_BY_USER.
        new OrderModel().loadOrderPage(0, left);
        left.await();
        assertEquals(2, left.value.size());
        assertEquals("CLOSE_BY_USER", left.value.get(0).getOrderStatus());
    }

    @Test
    public void redPacketOrdersCannotBeCancelled() {
        login();
        Result<GoodsOrder> r = new Result<>();
        // An order placed through HongbaoOrderApi comes back already paid, so the detail shows it
        // waiting to be sent.
        new HongbaoOrderApi().submitGoodsOrder(1004, "", true, "P1003", 1, "", r);
        r.await();
        Activity d = detail(detailIntent(r.value.getOrderNo()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_wait_send).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_order_cancel).getVisibility());
    }

    @Test
    public void detailShowsTotalsCountsDownAndBuysAgain() throws Exception {
        login();
        String no = newOrder(9, 2);
        // Aged two minutes, the order has about eight of its ten payment minutes left; the
        // countdown check below allows a few seconds of drift.
        age(no, 2 * 60_000);
        Activity a = detail(detailIntent(no));
        assertEquals("待付款", text(a.findViewById(R.id.tv_order_status)));
        // Two units of goods 9 come to 51.80, with a zero fee.
        assertEquals("51.80", text(a.findViewById(R.id.tv_goods_total)));
        assertEquals("0.00", text(a.findViewById(R.id.tv_fee)));
        assertEquals("51.80", text(a.findViewById(R.id.tv_pay_real)));
        String left = text(a.findViewById(R.id.time_countdown));
        assertTrue(left, left.startsWith("00:07:5") || left.equals("00:08:00"));
        View item = row(a.findViewById(R.id.rv_items), 0);
        item.performClick();
        Intent goods = shadowOf(a).getNextStartedActivity();
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(9, goods.getIntExtra("goodsId", 0));

        // Running the main looper for eight minutes ends the countdown; after that the order can
        // only be bought again, not paid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals("00:00:00", text(a.findViewById(R.id.time_countdown)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_order_buy_again).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_order_pay).getVisibility());
        a.findViewById(R.id.tv_order_buy_again).performClick();
        waitUntil(a::isFinishing);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Buy again puts both units of the order back in the cart and opens main page 3.
        assertEquals(3, main.getIntExtra("page", 0));
        assertEquals(2, CartManager.Companion.getInstance().getGoodsCount(9));
    }

    @Test
    public void trackTheDeliveryCallTheCourierAndSeeTheMap() throws Exception {
        login();
        String no = newOrder(9, 1);
        payByBalance(no);
        // The order is paid and then aged six minutes, so the detail finds it out for delivery.
        age(no, 6 * 60_000);
        Activity a = detail(detailIntent(no));
        waitUntil(() -> a.findViewById(R.id.layout_delivery).getVisibility() == View.VISIBLE);
        assertTrue(text(a.findViewById(R.id.tv_distance)).startsWith("包裹配送中,距离目的地: "));
        assertEquals("李师傅 13700137000", text(a.findViewById(R.id.tv_delivery_man)));

        a.findViewById(R.id.tv_delivery_man).performClick();
        // Tapping the courier's name asks for confirmation first; the call starts only after
        // tv_ok.
        tap(last(a, R.id.tv_ok));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700137000", call.getDataString());
        // Without the permission, the call asks for it first.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        a.findViewById(R.id.tv_delivery_man).performClick();
        tap(last(a, R.id.tv_ok));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        a.findViewById(R.id.tv_distance).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(LogisticsActivity.class.getName(), map.getComponent().getClassName());
        LogisticsActivity logistics = Robolectric.buildActivity(LogisticsActivity.class, map).setup().get();
        AMap aMap = ((MapView) logistics.findViewById(R.id.map)).getMap();
        // Two markers appear, and the second is expected near latitude 26.0.
        waitUntil(() -> aMap.getMapScreenMarkers().size() == 2);
        assertEquals(26.0, aMap.getMapScreenMarkers().get(1).getOptions().getPosition().latitude, 0.2);
    }

    @Test
    public void refundAPaidOrderWithAReason() {
        login();
        String no = payByBalance(newOrder(9, 1));
        Activity a = detail(detailIntent(no));
        // On a paid order, cancel leads after confirming to ApplyRefundActivity, started for a
        // result.
        a.findViewById(R.id.tv_order_cancel).performClick();
        tap(last(a, R.id.tv_ok));
        Intent apply = shadowOf(a).getNextStartedActivityForResult().intent;
        ApplyRefundActivity refund = Robolectric.buildActivity(ApplyRefundActivity.class, apply).setup().get();
        assertEquals("30.90", text(refund.findViewById(R.id.tv_price)));
        refund.findViewById(R.id.tv_reason_5).performClick();
        // Reason 5 needs its own text, so committing without it is refused with a toast.
        refund.findViewById(R.id.tv_commit).performClick();
        assertEquals("请填写具体退款原因", ShadowToast.getTextOfLatestToast());
        ((EditText) refund.findViewById(R.id.et_other_reason)).setText("买多了");
        refund.findViewById(R.id.tv_commit).performClick();
        waitUntil(refund::isFinishing);

        // Robolectric does not pass the refund screen's result back on its own, so it is handed to
        // the detail screen here.
        shadowOf(a).receiveResult(apply, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        assertEquals("申请退款成功", ShadowToast.getTextOfLatestToast());
        assertEquals("退款中", text(a.findViewById(R.id.tv_order_status)));
        // The refund returns the 30.90, bringing the balance back to 50000.
        assertEquals("50000", balance());
        // Reads the server's private order store to check that the typed reason was sent.
        Map<String, JSONObject> orders = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "orders");
        assertEquals("买多了", orders.get(no).getString("refundReason"));
    }

    @Test
    public void reviewAnOrderWithStarsTextAndAPhoto() throws Exception {
        login();
        // Tab 4 holds the one order already waiting for a review, of goods 4 as the comment lookup
        // below shows.
        OrderListActivity list = listAt(4);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.tv_order_comment).performClick();
        CommitCommentActivity c = Robolectric.buildActivity(CommitCommentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        View item = row(c.findViewById(R.id.recyclerView), 0);
        RatingBar stars = item.findViewById(R.id.rating_bar);
        // A touch at half the bar's width; the star value is checked as 3 after the photo step.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() / 2f, 1, 0));
        EditText content = item.findViewById(R.id.et_content);
        content.setText("三文鱼很新鲜");
        // A 257-character text is refused with a toast, and the earlier text is kept, as the
        // stored comment shows.
        content.setText(new String(new char[257]).replace('\0', '鲜'));
        assertEquals("评论过长", ShadowToast.getTextOfLatestToast());
        // The anonymous choice starts checked; this click turns it off, so the stored comment
        // carries the user's name.
        item.findViewById(R.id.tv_anonymous).performClick();

        // Writes a 120×80 PNG to the public Pictures directory so that a picture exists there when
        // add-picture is tapped.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "fish.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        item.findViewById(R.id.tv_add_pic_1).performClick();
        // The second picture slot appearing shows the first slot was filled; the row is looked up
        // again because its view may have been rebound.
        waitUntil(() -> row(c.findViewById(R.id.recyclerView), 0).findViewById(R.id.tv_add_pic_2).getVisibility() == View.VISIBLE);
        assertEquals(3f, ((RatingBar) row(c.findViewById(R.id.recyclerView), 0).findViewById(R.id.rating_bar)).getStar(), 0);

        c.findViewById(R.id.fab_commit).performClick();
        waitUntil(c::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Result<List<Comment>> comments = new Result<>();
        new GoodsApi().getComments(4, 0, 0, comments);
        comments.await();
        Comment mine = comments.value.get(0);
        assertEquals("三文鱼很新鲜", mine.getRateContent());
        assertEquals("小鲜", mine.getRaterName());
        assertEquals(3.0, mine.getRateStar(), 0);
        // The uploaded photo is stored by its server path.
        assertTrue(mine.getRatePic1().contains("/uploads/"));
    }

    /** Rows of a five-item order, reused while scrolling, show and keep each item's own text and anonymous choice. */
    @Test
    public void reviewRowsKeepEachItemsTextAndAnonymousChoice() {
        login();
        List<Cart> carts = new ArrayList<>();
        for (int id : new int[] {1, 3, 4, 6, 9}) {
            Cart cart = new Cart();
            cart.setGoodsId(id);
            cart.setGoodsNum(1);
            carts.add(cart);
        }
        Result<GoodsOrder> r = new Result<>();
        // One order for five different goods at once.
        new GoodsApi().submitCouponOrder(1004, false, "", carts, "", 0, true, "", 1, r);
        r.await();
        Map<String, JSONObject> orders = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "orders");
        // payByBalance returns the number it was given, so this pays the order and then marks it
        // waiting for review in the server's store.
        orders.get(payByBalance(r.value.getOrderNo())).put("orderStatus", "WAIT_BUYER_COMMENT");
        Activity d = detail(detailIntent(r.value.getOrderNo()));
        d.findViewById(R.id.tv_order_comment).performClick();
        CommitCommentActivity c = Robolectric.buildActivity(CommitCommentActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        RecyclerView rv = c.findViewById(R.id.recyclerView);
        for (int i = 0; i < 5; i++) {
            // A list one row high, so rows leaving it are reused for the next items.
            rv.scrollToPosition(i);
            rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 720, 150);
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            // Each row must start empty and anonymous even when its reused view last showed
            // another item's text, which proves state is kept per item, not per view.
            assertEquals("", text(item, R.id.et_content));
            assertTrue(((Checkable) item.findViewById(R.id.tv_anonymous)).isChecked());
            ((EditText) item.findViewById(R.id.et_content)).setText("第" + i + "件");
            item.findViewById(R.id.tv_anonymous).performClick();
        }
        c.findViewById(R.id.fab_commit).performClick();
        waitUntil(c::isFinishing);
        for (int i = 0; i < 5; i++) {
            // Comments are looked up per goods in the order's item order, which matches the order
            // of the rows on screen.
            int goodsId = r.value.getItemList().get(i).getGoodsId();
            Result<List<Comment>> comments = new Result<>();
            new GoodsApi().getComments(goodsId, 0, 0, comments);
            comments.await();
            assertEquals("第" + i + "件", comments.value.get(0).getRateContent());
            assertEquals("小鲜", comments.value.get(0).getRaterName());
        }
    }

    // ---- helpers: the app's own calls for login and ordering, and the views of its screens ----

    private void login() {
        // login(PHONE) comes from AppTestSupport; the balance() call afterwards loads the user
        // info into SessionManager.
        login(PHONE);
        balance();
    }

    /** The balance as the app reads it after a login (MainActivity's refreshUserData). */
    private static String balance() {
        Result<Object> info = new Result<>();
        new MallApi().getUserRelatedInfo(info);
        info.await();
        // Returns the string the session holds once the call has filled it, in cents, e.g. 46910
        // after paying 30.90 out of 500.00.
        return SessionManager.getInstance().getUserRelatedInfo().getBalance();
    }

    /** Places an unpaid order at the user's address 1004, for immediate delivery, and returns its number. */
    private static String newOrder(int goodsId, int quantity) {
        Cart cart = new Cart();
        cart.setGoodsId(goodsId);
        cart.setGoodsNum(quantity);
        Result<GoodsOrder> r = new Result<>();
        new GoodsApi().submitCouponOrder(1004, false, "", Collections.singletonList(cart), "", 0, true, "", 1, r);
        r.await();
        return r.value.getOrderNo();
    }

    private static String payByBalance(String orderNo) {
        Result<Object> r = new Result<>();
        // Pays from the balance; returning the number lets calls be chained.
        new OrderPayApi().requestPayConfirm(orderNo, r);
        r.await();
        return orderNo;
    }

    private static OrderListActivity listAt(int tab) {
        // The tab index goes in as KEY_ORDER_STATUS: 0 all orders, 1 unpaid, 4 waiting for review,
        // as the tests use it.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class).putExtra("KEY_ORDER_STATUS", tab);
        return Robolectric.buildActivity(OrderListActivity.class, i).setup().get();
    }

    private static Intent detailIntent(String orderNo) {
        return new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("EXTRA_KEY_USER_ORDER_NO", orderNo);
    }

    private static Activity detail(Intent intent) {
        Activity a = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        // The screen counts as loaded once the amount paid has text.
        waitUntil(() -> text(a.findViewById(R.id.tv_pay_real)).length() > 0);
        return a;
    }

    /** Moves an order's times back, as if that much time had passed on the server. */
    @SuppressWarnings("unchecked")
    private void age(String orderNo, long millis) throws Exception {
        // The store sits in private fields, db on ShopServer and orders on the store, so
        // reflection reaches it; the map is keyed by order number.
        Field db = ShopServer.class.getDeclaredField("db");
        db.setAccessible(true);
        Object store = db.get(server);
        Field orders = store.getClass().getDeclaredField("orders");
        orders.setAccessible(true);
        JSONObject o = ((Map<String, JSONObject>) orders.get(store)).get(orderNo);
        for (String k : new String[] {"createTime", "payTime", "expectDeliverTime"}) {
            // Only times above zero move, so a time that is missing or zero stays as it is.
            if (o.getLongValue(k) > 0) o.put(k, o.getLongValue(k) - millis);
        }
    }

    private static View row(RecyclerView rv, int i) {
        // Robolectric may leave the list unsized, so it is laid out at least 720×1280 to make the
        // requested row exist; scrolling first brings far rows into that layout.
        int w = Math.max(rv.getWidth(), 720), h = Math.max(rv.getHeight(), 1280);
        rv.scrollToPosition(i);
        rv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getLeft() + w, rv.getTop() + h);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * A tap on a dialog's button. DialogPlus shows one dialog at a time, so the server's answer is
     * held until the dialog has closed, as it is on a device, where the answer takes longer.
     */
    @SuppressWarnings("unchecked")
    private static void tap(View v) {
        try {
            Field f = VolleyManager.class.getDeclaredField("requestQueue");
            f.setAccessible(true);
            RequestQueue queue = (RequestQueue) f.get(VolleyManager.Companion.getInstance());
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<Object> inFlight = (Set<Object>) current.get(queue);
            // Waits until no request is in flight, so stopping the queue cannot strand one midway.
            waitUntil(inFlight::isEmpty);
            // The root is taken before the click, since the click may detach the dialog's view.
            View window = v.getRootView();
            // Stopping the queue keeps the requests the click sends waiting until start below.
            queue.stop();
            // A dispatcher told to quit while it waits may still take the next request, so it is let end first.
            Field dispatchers = RequestQueue.class.getDeclaredField("mDispatchers");
            dispatchers.setAccessible(true);
            for (Thread t : (Thread[]) dispatchers.get(queue)) t.join(5000);
            Field cache = RequestQueue.class.getDeclaredField("mCacheDispatcher");
            cache.setAccessible(true);
            ((Thread) cache.get(queue)).join(5000);
            v.performClick();
            // Runs the main looper in 100 ms steps, at most 50 of them (5 seconds), until no
            // DialogPlus container is left in the window.
            for (int i = 0; i < 50 && window.findViewById(com.orhanobut.dialogplus.R.id.dialogplus_outmost_container) != null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Restarting releases the held requests, so their answers arrive after the dialog has
            // gone.
            queue.start();
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Any reflection or join failure fails the test.
            throw new AssertionError(e);
        }
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Whether a shown text view in the activity's window reads this text. */
    private static boolean shown(Activity a, String s) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), 0, found);
        // Only a whole-text match counts, not a part of the text.
        for (View v : found) if (v instanceof TextView && text(v).equals(s)) return true;
        return false;
    }

    /** The last shown view with this id in the activity's window (DialogPlus dialogs live there). */
    private static View last(Activity a, int id) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, found);
        assertTrue("no view " + id, !found.isEmpty());
        // Views come in depth-first order, so the last one belongs to the most recently added
        // subtree, such as the dialog on top.
        return found.get(found.size() - 1);
    }

    private static void collect(View v, int id, List<View> found) {
        // Views that are not visible, and everything below them, are skipped, so hidden or
        // dismissed dialogs do not count.
        if (v.getVisibility() != View.VISIBLE) return;
        // An id of 0 collects every visible view, which shown uses to scan all texts.
        if (v.getId() == id || id == 0) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /**
     * Serves as either callback type the APIs take; onSuccess without a value leaves value null.
     */
    private static class Result<T> implements ActionCallback, ModelCallback<T> {
        boolean done;
        String failure;
        T value;

        @Override public void onSuccess() { done = true; }
        @Override public void onSuccess(T t) { value = t; done = true; }
        @Override public void onFailure(String message) { failure = message; done = true; }

        void await() {
            waitUntil(() -> done);
            // A failure message fails the test here, so callers read value only after a success.
            assertEquals(null, failure);
        }
    }
}
