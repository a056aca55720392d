/*
 * Red-packet (hongbao) flows: sending and forwarding a packet through WeChat sharing, ordering a
 * packet's goods with delivery time and message, buying packet goods with a coupon and balance or
 * Alipay, and the cases that are refused. Tests move between the list screen SeafoodActivity and
 * the two confirm screens by reading started Intents from shadows and building the next activity
 * from them, while keeping the list activity alive to see its counts change. Server state is read
 * back through the app's own APIs or changed by reflection on the fake server's db. One test stops
 * the Volley queue to deliver lists after the screen is destroyed.
 */
package com.solleza.fresh.mall.seafood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.CheckedTextView;
import android.widget.EditText;
import com.alibaba.fastjson.JSONObject;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import com.solleza.fresh.mall.R;
import com.android.volley.RequestQueue;
import com.solleza.fresh.mall.baen.Coupon;
import com.solleza.fresh.mall.baen.GoodsOrder;
import com.solleza.fresh.mall.baen.HBGoods;
import com.solleza.fresh.mall.baen.Hongbao;
import com.solleza.fresh.mall.network.volley.VolleyManager;
import com.solleza.fresh.mall.order.OrderModel;
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity;
import com.solleza.fresh.mall.seafood.ui.activity.ConfirmOrderByHBActivity;
import com.solleza.fresh.mall.seafood.ui.activity.SeafoodActivity;
import com.solleza.fresh.mall.seafood.ui.activity.SeafoodHBConfirmActivity;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SeafoodTest extends JobSupport {

    /** J49: the seeded packet of 3 is sent as 3 (the least) and shared, then the sent packet is forwarded. */
    @Test
    public void sendAndForwardRedPacket() {
        login("13800138000");
        ShareSDK.setAuthorisedUser("wx1", "t1", "小鲜", "");
        // Clearing the WeChat account means the later waits on user id wx1 only pass after a share
        // has actually run.
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
        Activity a = Robolectric.buildActivity(SeafoodActivity.class).setup().get();
        View row = row(page(a, 0), 0);
        assertEquals("发红包", text(row, R.id.tv_send_hongbao));
        row.findViewById(R.id.tv_send_hongbao).performClick();
        View root = a.getWindow().getDecorView();
        root.findViewById(R.id.iv_minus_d).performClick();
        // Pressing minus at 3 must leave the count at 3.
        assertEquals("3", text(root, R.id.tv_num_d));
        root.findViewById(R.id.tv_send_d).performClick();
        waitUntil(() -> "wx1".equals(ShareSDK.getPlatform(Wechat.NAME).getDb().getUserId()));
        // Rows are looked up again on each poll because the list rebuilds its row views when it
        // reloads after sending.
        waitUntil(() -> "转发红包".equals(text(row(page(a, 0), 0), R.id.tv_send_hongbao)));
        assertEquals("已发送，待领取", text(row(page(a, 0), 0), R.id.tv_status));
        assertEquals("数量: 3条", text(row(page(a, 0), 0), R.id.tv_num));
        // The account is cleared a second time so the next wait proves that forwarding shares
        // again rather than seeing the earlier share.
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
        row(page(a, 0), 0).findViewById(R.id.tv_send_hongbao).performClick();
        waitUntil(() -> "wx1".equals(ShareSDK.getPlatform(Wechat.NAME).getDb().getUserId()));
    }

    /** A count above what the packet holds is refused by the server and nothing is sent. */
    @Test
    public void sendingMoreThanHeldIsRefused() {
        login("13800138000");
        Activity a = Robolectric.buildActivity(SeafoodActivity.class).setup().get();
        row(page(a, 0), 0).findViewById(R.id.tv_send_hongbao).performClick();
        View root = a.getWindow().getDecorView();
        root.findViewById(R.id.iv_add_d).performClick();
        // One more than the packet's 3 is accepted by the screen; only the server refuses it.
        assertEquals("4", text(root, R.id.tv_num_d));
        root.findViewById(R.id.tv_send_d).performClick();
        waitUntil(() -> "红包数量不足".equals(ShadowToast.getTextOfLatestToast()));
        // The row still offers sending, so nothing was sent.
        assertEquals("发红包", text(row(page(a, 0), 0), R.id.tv_send_hongbao));
    }

    /** J50: the packet's goods are ordered for the nearest address, at a picked time, with a message. */
    @Test
    public void orderGoodsWithRedPacket() {
        login("13800138000");
        Activity list = Robolectric.buildActivity(SeafoodActivity.class).setup().get();
        row(page(list, 0), 0).findViewById(R.id.tv_create_order).performClick();
        Activity a = Robolectric.buildActivity(ConfirmOrderByHBActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The screen is ready when the nearest address's name and a default delivery time have
        // both been filled in.
        waitUntil(() -> "张三".equals(text(a, R.id.tv_name)) && !text(a, R.id.tv_hope_time).trim().isEmpty());
        // The freight text carries a leading space.
        assertEquals(" 0.00", text(a, R.id.tv_freight));
        a.findViewById(R.id.layout_time).performClick();
        // The time picker is a dialog; the wheels sit in the second child of the content's first
        // child, day wheel first.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        NumberPicker day = (NumberPicker) ((ViewGroup) wheels.getChildAt(1)).getChildAt(0);
        // setValue on a NumberPicker does not call its value-change listener, so the private
        // setValueInternal is called with notify true to make the screen react to picking the last
        // day.
        ReflectionHelpers.callInstanceMethod(day, "setValueInternal", ClassParameter.from(int.class, day.getMaxValue()),
                ClassParameter.from(boolean.class, true));
        ((NumberPicker) ((ViewGroup) wheels.getChildAt(1)).getChildAt(1)).setValue(1);
        withText(wheels, "确定").performClick();
        assertTrue(text(a, R.id.tv_hope_time).endsWith("日 11:00"));
        a.findViewById(R.id.layout_message_to_seller).performClick();
        View root = a.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.et_message_to_seller)).setText("请切片");
        root.findViewById(R.id.tv_ok).performClick();
        // The message dialog is gone once its edit field can no longer be found.
        waitUntil(() -> root.findViewById(R.id.et_message_to_seller) == null);
        a.findViewById(R.id.tv_commit).performClick();
        waitUntil(() -> withText(root, "已经成功使用红包下单购买商品") != null);
        // The list screen is still alive and reloads; the packet's count falls from 3 to 2 once
        // its goods are ordered.
        waitUntil(() -> "数量: 2条".equals(text(row(page(list, 0), 0), R.id.tv_num)));
        withText(root, "查看订单").performClick();
        assertEquals(OrderListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Going to the orders also finishes the confirm screen.
        assertTrue(a.isFinishing());
        // The first order on page 0 is taken to be the one just placed.
        GoodsOrder order = this.<List<GoodsOrder>>fetch(cb -> new OrderModel().loadOrderPage(0, cb)).get(0);
        assertEquals("RED_PACKET", order.getOrderType());
        assertEquals("请切片", order.getRemark());
        // The expected delivery time is in epoch milliseconds; its local hour must be 11, the hour
        // that was picked.
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(order.getExpectDeliverTime());
        assertEquals(11, expected.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void orderWithoutAddressAsksForOne() {
        login("13900139000");
        // An empty Hongbao is enough, since the screen stops at the missing address before the
        // packet is used.
        Intent intent = new Intent().putExtra("KEY_HONGBAO", new Hongbao());
        Activity a = Robolectric.buildActivity(ConfirmOrderByHBActivity.class, intent).setup().get();
        waitUntil(() -> a.findViewById(R.id.tv_empty_address).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.tv_commit).performClick();
        assertEquals("请确认地址信息", ShadowToast.getTextOfLatestToast());
    }

    /** J51: two shares of the 大黄鱼 packet with the ¥20 coupon, a third added, paid from the balance. */
    @Test
    public void buyRedPacketGoodsWithCouponFromBalance() {
        login("13800138000");
        Activity list = Robolectric.buildActivity(SeafoodActivity.class).setup().get();
        ((ViewPager) list.findViewById(R.id.viewPager)).setCurrentItem(1);
        row(page(list, 1), 0).findViewById(R.id.tv_add_cart).performClick();
        Activity a = Robolectric.buildActivity(SeafoodHBConfirmActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitUntil(() -> "129.00".equals(text(a, R.id.tv_heji)));
        // Minus at one share keeps one, and add makes two: 2 × 129.00 = 258.00.
        a.findViewById(R.id.iv_minus).performClick();
        a.findViewById(R.id.iv_add).performClick();
        waitUntil(() -> "258.00".equals(text(a, R.id.tv_heji)));
        a.findViewById(R.id.tv_coupon_label).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        Coupon coupon = null;
        // Coupon amounts are in hundredths: the coupon with amount 2000 takes the total from
        // 258.00 to 238.00.
        for (Coupon c : (List<Coupon>) pick.getSerializableExtra("KEY_USE_ABLE_COUPONS")) if (c.getAmount().equals("2000")) coupon = c;
        // The coupon picker is not run; its result is delivered to the confirm screen as if it had
        // returned one.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("KEY_RESULT_SELECTED_COUPON", coupon));
        waitUntil(() -> "238.00".equals(text(a, R.id.tv_heji)));
        a.findViewById(R.id.iv_add).performClick();
        // Three shares less the coupon: 3 × 129.00 − 20.00 = 367.00.
        waitUntil(() -> "367.00".equals(text(a, R.id.tv_heji)));
        // The balance option is offered because this account's balance covers the total.
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_select_pay_way_balance).getVisibility());
        a.findViewById(R.id.tv_commit).performClick();
        View root = a.getWindow().getDecorView();
        waitUntil(() -> withText(root, "订单支付成功") != null);
        withText(root, "红包下单").performClick();
        assertTrue(a.isFinishing());
        // The bought shares are added to the packet shown in row 1 of the list, which now reads 9.
        waitUntil(() -> "数量: 9条".equals(text(row(page(list, 0), 1), R.id.tv_num)));
    }

    /** A short balance picks Alipay where WeChat is missing; Alipay answers 6001 (cancelled) and nothing is bought. */
    @Test
    public void shortBalancePaysByAlipayAndCancelIsReported() {
        login("13900139000");
        // Goods entry 1 is loaded through the API so the Intent carries a real goods object.
        Intent intent = new Intent().putExtra("KEY_HONGBAO_GOODS", this.<List<HBGoods>>fetch(cb -> new HongbaoOrderApi().loadHongbaoGoods(cb)).get(1));
        Activity a = Robolectric.buildActivity(SeafoodHBConfirmActivity.class, intent).setup().get();
        waitUntil(() -> "169.00".equals(text(a, R.id.tv_heji)));
        assertTrue(((CheckedTextView) a.findViewById(R.id.tv_pay_alipay)).isChecked());
        a.findViewById(R.id.tv_commit).performClick();
        waitUntil(() -> withText(a.getWindow().getDecorView(), "取消支付") != null);
        // After the cancelled payment the account still has no packets.
        assertTrue(this.<List<Hongbao>>fetch(cb -> new HongbaoOrderApi().loadHongbaos(cb)).isEmpty());
    }

    /** Goods out of stock at the address's warehouse are refused before the order is sent. */
    @Test
    public void outOfStockPacketGoodsCannotBeOrdered() {
        login("13800138000");
        // The fake server's goods map, keyed by goods id, is changed by reflection before the
        // screen loads its data.
        Map<Integer, JSONObject> goods = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "goods");
        goods.get(6).put("stock", 0);
        // The account's first packet is used; its goods are the ones whose stock was set to 0
        // above.
        Intent intent = new Intent().putExtra("KEY_HONGBAO", this.<List<Hongbao>>fetch(cb -> new HongbaoOrderApi().loadHongbaos(cb)).get(0));
        Activity a = Robolectric.buildActivity(ConfirmOrderByHBActivity.class, intent).setup().get();
        waitUntil(() -> "仓库库存不足".equals(ShadowToast.getTextOfLatestToast()));
        // With no stock the commit button stays disabled, so no order can be sent.
        assertFalse(a.findViewById(R.id.tv_commit).isEnabled());
    }

    /** The packet and goods lists that arrive after the screen has closed are dropped quietly. */
    @Test
    public void listsArrivingAfterTheScreenClosedAreDropped() throws Exception {
        login("13800138000");
        RequestQueue queue = ReflectionHelpers.getField(VolleyManager.Companion.getInstance(), "requestQueue");
        // Stopping the queue and joining its network and cache dispatcher threads, each for up to
        // 5 seconds, keeps the screen's requests from being handled while it is alive.
        queue.stop();
        for (Thread t : (Thread[]) ReflectionHelpers.getField(queue, "mDispatchers")) t.join(5000);
        ((Thread) ReflectionHelpers.getField(queue, "mCacheDispatcher")).join(5000);
        // The screen queues its list requests and is destroyed before any of them is handled.
        Robolectric.buildActivity(SeafoodActivity.class).setup().pause().stop().destroy();
        // Restarted, the queue delivers the lists to a screen that no longer exists.
        queue.start();
        Set<?> inFlight = ReflectionHelpers.getField(queue, "mCurrentRequests");
        waitUntil(inFlight::isEmpty);
        // Once no request is in flight, a short settle lets the delivered callbacks run; the test
        // passes if none of them throws.
        settle(300);
    }
}
