/*
 * Drives the coupon, membership and balance screens under Robolectric, with JobTestSupport
 * supplying login, call against the test server and the list helpers rows, row and text. Each test
 * logs in one of two accounts, 13800138000, which is a member with a balance, or 13900139000,
 * which is neither. It then prepares server state through call or order, builds the activity and
 * checks what its lists and labels show. Payment outcomes are steered through
 * PayTask.setResultStatus, so a purchase or recharge succeeds only after a test sets the paid
 * status. relatedInfo loads the member data that the privilege and balance screens read.
 */
package com.solleza.fresh.mall.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.address.JobTestSupport;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.Coupon;
import com.solleza.fresh.mall.baen.DeliveryScope;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity;
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.fragment.UserCenterFragment;
import com.solleza.fresh.mall.member.ui.activity.BalanceActivity;
import com.solleza.fresh.mall.member.ui.activity.JoinMemberActivity;
import com.solleza.fresh.mall.member.ui.activity.PrivilegeActivity;
import com.solleza.fresh.mall.member.ui.activity.TransactionDetailActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Coupons, membership and balance (J44–J48). */
public class MemberJobsTest extends JobTestSupport {

    // J44: a used coupon moves to its tab, the expired tab is empty, "去使用" opens the home tab.
    @Test
    public void myCouponsTabs() throws Exception {
        // Ordering with coupon C1002 uses it up on the server, so it appears under the used tab
        // while the new-user coupon stays unused.
        login("13800138000");
        order("{\"itemList\":[{\"goodsId\":4,\"quantity\":2}],\"addressId\":" + addresses().getJSONObject(0).getIntValue("userAddressId")
                + ",\"couponNo\":\"C1002\"}");
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        RecyclerView list = coupons.findViewById(R.id.rv_coupon_list);
        TabLayout tabs = coupons.findViewById(R.id.tabLayout);
        // Tab 0 lists unused coupons, and its one row offers 去使用.
        waitUntil(() -> rows(list) == 1);
        assertEquals("新人立减券", text(row(list, 0), R.id.tv_name));
        assertEquals("去使用", text(row(list, 0), R.id.tv_use));

        // Tab 1 is the used list: the use button is hidden but the consume time is shown.
        tabs.getTabAt(1).select();
        assertEquals(1, rows(list));
        assertEquals("满100减20", text(row(list, 0), R.id.tv_name));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tv_use).getVisibility());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_detail_consume_time).getVisibility());
        // Tab 2, expired, is empty, so the list has no rows and tv_empty is shown.
        tabs.getTabAt(2).select();
        assertEquals(0, rows(list));
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.tv_empty).getVisibility());

        // Back on tab 0, 去使用 opens MainActivity with page 0, the home tab.
        tabs.getTabAt(0).select();
        row(list, 0).findViewById(R.id.tv_use).performClick();
        Intent home = shadowOf(coupons).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("page", -1));
    }

    // J44: at checkout the coupons the order meets come first and only they can be chosen; the choice
    // comes back to the order.
    @Test
    public void chooseCouponForOrder() throws Exception {
        login("13800138000");
        // Claiming VIP5 and adding goods 1 happen on the server; the cart is then read back so the
        // checkout gets the same rows the cart tab would pass it.
        call("POST", "/member/coupons/claim", "couponNo=VIP5");
        call("POST", "/cart/add", "goodsId=1");
        // As the home tab keeps it once the user is located.
        SessionManager.getInstance().setDeliveryScope(JSON.parseObject(
                call("GET", "/delivery/scope?lat=26.0745&lng=119.2966", null).getString("data"), DeliveryScope.class));
        // The cart is copied into an ArrayList because putExtra takes a Serializable, and List is
        // not one.
        ArrayList<Cart> carts = new ArrayList<>(JSON.parseArray(call("GET", "/cart", null).getString("data"), Cart.class));
        ConfirmOrderActivity checkout = Robolectric.buildActivity(ConfirmOrderActivity.class,
                new Intent().putExtra("KEY_CART_GOODS", carts)).setup().get();
        View screen = checkout.getWindow().getDecorView();
        // Once the checkout has loaded the coupons, the label counts those this order meets, two
        // here.
        waitUntil(() -> text(screen, R.id.tv_coupon_label).contains("2 张可用"));
        checkout.findViewById(R.id.tv_coupon_label).performClick();
        Intent choose = shadowOf(checkout).getNextStartedActivity();
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, choose).setup().get();
        RecyclerView list = coupons.findViewById(R.id.rv_coupon_list);
        // The chooser lists three coupons with the usable ones first, so row 1 can still be chosen
        // and row 2 has no use button.
        assertEquals(3, rows(list));
        assertEquals("会员无门槛券", text(row(list, 1), R.id.tv_name));
        assertEquals("使用", text(row(list, 1), R.id.tv_use));
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.tv_use).getVisibility());
        // Choosing a coupon finishes the chooser with the coupon in KEY_RESULT_SELECTED_COUPON;
        // receiveResult hands that intent back to the checkout as if it had returned there.
        row(list, 1).findViewById(R.id.tv_use).performClick();
        assertTrue(coupons.isFinishing());
        Intent result = shadowOf(coupons).getResultIntent();
        assertEquals("会员无门槛券", ((Coupon) result.getSerializableExtra("KEY_RESULT_SELECTED_COUPON")).getCouponName());
        shadowOf(checkout).receiveResult(choose, Activity.RESULT_OK, result);
        // The label then shows the discount and the total drops by it: 54.90 is the 59.90 that
        // transactions() pays for one of goods 1, less 5.00.
        waitUntil(() -> "- 5.00".equals(text(screen, R.id.tv_coupon_label)));
        assertEquals("54.90", text(screen, R.id.tv_heji));
    }

    // J45: combos from the server; the chosen one is ordered and paid; only a paid answer buys.
    @Test
    public void joinMember() {
        login("13900139000");
        JoinMemberActivity join = Robolectric.buildActivity(JoinMemberActivity.class).setup().get();
        RecyclerView sets = join.findViewById(R.id.rv_member_set);
        // Three combos come from the server, and the first is selected on load, giving 15.00.
        waitUntil(() -> rows(sets) == 3);
        assertEquals("需支付:15.00元", text(join.getWindow().getDecorView(), R.id.tv_total_price));
        // Selecting row 2 moves the total to 128.00.
        row(sets, 2).findViewById(R.id.root).performClick();
        rows(sets);
        assertEquals("需支付:128.00元", text(join.getWindow().getDecorView(), R.id.tv_total_price));

        // With no paid status set yet, joining after choosing Alipay leaves no toast within 1500
        // ms; once setResultStatus gives "9000", the same click ends in the success toast.
        join.findViewById(R.id.tv_pay_alipay).performClick();
        join.findViewById(R.id.tv_join).performClick();
        settle(1500);
        assertNull(ShadowToast.getTextOfLatestToast());
        PayTask.setResultStatus("9000");
        join.findViewById(R.id.tv_join).performClick();
        waitUntil(() -> "会员购买成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    // J46: a member sees the validity and takes a member coupon; a non-member is offered to join.
    @Test
    public void privileges() throws Exception {
        login("13800138000");
        // relatedInfo loads the member data first, as the user centre would, so the screen knows
        // this account is a member.
        relatedInfo();
        // KEY_PRIVILEGE 2 makes the gallery open at item 2.
        PrivilegeActivity vip = Robolectric.buildActivity(PrivilegeActivity.class,
                new Intent().putExtra("KEY_PRIVILEGE", 2)).setup().get();
        RecyclerView gallery = vip.findViewById(R.id.sv_privilege);
        settle(200);
        assertEquals(2, ((LinearLayoutManager) gallery.getLayoutManager()).findFirstVisibleItemPosition());
        RecyclerView list = vip.findViewById(R.id.rv_coupon_list);
        // The coupon list and the validity load asynchronously, so the wait covers both.
        waitUntil(() -> rows(list) == 2 && vip.findViewById(R.id.tv_time).getVisibility() == View.VISIBLE);
        // The validity is two yyyy.MM.dd dates joined by a hyphen, and a member gets no recharge
        // button.
        assertTrue(text(vip.getWindow().getDecorView(), R.id.tv_time).matches("\\d{4}\\.\\d\\d\\.\\d\\d-\\d{4}\\.\\d\\d\\.\\d\\d"));
        assertEquals(View.GONE, vip.findViewById(R.id.tv_recharge).getVisibility());
        assertEquals("领取", text(row(list, 0), R.id.tv_use));
        // The shelf life ends 15 days from now: 15 × 86,400,000 ms = 1,296,000,000 ms, formatted
        // the same way as the screen does.
        String in15Days = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() + 15 * 86_400_000L));
        assertTrue(text(row(list, 0), R.id.tv_shelf_life).endsWith("~" + in15Days));
        // Claiming VIP5 outside the screen makes the row 1 click fail with the already-claimed
        // toast, and that row keeps its 领取 label.
        call("POST", "/member/coupons/claim", "couponNo=VIP5");
        row(list, 1).findViewById(R.id.tv_use).performClick();
        waitUntil(() -> "您已领取过该优惠券".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("领取", text(row(list, 1), R.id.tv_use));
        // A real claim on row 0 relabels it 已领取 and disables it; the server's list then ends with
        // that coupon and holds four in all.
        row(list, 0).findViewById(R.id.tv_use).performClick();
        waitUntil(() -> "已领取".equals(text(row(list, 0), R.id.tv_use)));
        assertFalse(row(list, 0).findViewById(R.id.tv_use).isEnabled());
        JSONArray mine = call("GET", "/coupons", null).getJSONArray("data");
        assertEquals("会员专享券", mine.getJSONObject(mine.size() - 1).getString("couponName"));
        assertEquals(4, mine.size());

        // For the non-member, the validity and coupon list are hidden, and tv_recharge opens
        // JoinMemberActivity instead.
        login("13900139000");
        relatedInfo();
        PrivilegeActivity plain = Robolectric.buildActivity(PrivilegeActivity.class).setup().get();
        settle(500);
        assertEquals(View.GONE, plain.findViewById(R.id.tv_time).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.rv_coupon_list).getVisibility());
        plain.findViewById(R.id.tv_recharge).performClick();
        assertEquals(JoinMemberActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
    }

    // J47: the balance screen recharges the chosen combo; only a paid answer counts.
    @Test
    public void balanceRecharge() {
        login("13800138000");
        relatedInfo();
        BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
        View screen = balance.getWindow().getDecorView();
        // The balance comes from relatedInfo; 500.00 matches the recharge row that transactions()
        // expects.
        assertEquals("500.00", text(screen, R.id.tv_balance));
        RecyclerView sets = balance.findViewById(R.id.rv_recharge_set);
        assertEquals(3, rows(sets));
        // Row 1 selects the 1000.00 combo, and the recharge opens a payment sheet in the same
        // window that shows this amount and hides the balance option.
        row(sets, 1).findViewById(R.id.root).performClick();
        balance.findViewById(R.id.tv_recharge).performClick();
        waitUntil(() -> shows(screen, "1000.00"));
        assertEquals(View.GONE, screen.findViewById(R.id.iv_balance).getVisibility());
        screen.findViewById(R.id.iv_alipay).performClick();
        // The paid status is set before tv_to_pay, so this recharge is the one that succeeds.
        PayTask.setResultStatus("9000");
        screen.findViewById(R.id.tv_to_pay).performClick();
        waitUntil(() -> "储值成功".equals(ShadowToast.getTextOfLatestToast()));

        // tv_action leads to the transaction list.
        balance.findViewById(R.id.tv_action).performClick();
        assertEquals(TransactionDetailActivity.class.getName(),
                shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
    }

    // J47: the user centre's own recharge row orders the chosen combo and pays it.
    @Test
    public void userCentreRecharge() {
        login("13800138000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_5).performClick();
        View centre = null;
        // Finds the UserCenterFragment's view among the main screen's fragments once layout_5 has
        // been clicked.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof UserCenterFragment) centre = f.getView();
        View page = centre;
        RecyclerView sets = page.findViewById(R.id.rv_recharge_set);
        waitUntil(() -> rows(sets) == 3);
        // Row 2 here is the 2000.00 combo; the payment sheet opens over the main window, which is
        // where shows looks.
        row(sets, 2).findViewById(R.id.root).performClick();
        page.findViewById(R.id.tv_recharge).performClick();
        View screen = main.getWindow().getDecorView();
        waitUntil(() -> shows(screen, "2000.00"));
        screen.findViewById(R.id.iv_alipay).performClick();
        PayTask.setResultStatus("9000");
        screen.findViewById(R.id.tv_to_pay).performClick();
        waitUntil(() -> "储值成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    // J48: each kind of row with its label, order number and sign.
    @Test
    public void transactions() throws Exception {
        login("13800138000");
        // One order of goods 1, paid from the balance and then cancelled, adds a purchase and a
        // refund of the same 59.90 after the starting recharge.
        String no = order("{\"itemList\":[{\"goodsId\":1,\"quantity\":1}],\"addressId\":"
                + addresses().getJSONObject(0).getIntValue("userAddressId") + "}").getString("orderNo");
        call("POST", "/pay/balance", "orderNo=" + no);
        call("POST", "/orders/cancel", "orderNo=" + no);
        TransactionDetailActivity detail = Robolectric.buildActivity(TransactionDetailActivity.class).setup().get();
        RecyclerView list = detail.findViewById(R.id.recyclerView);
        // Rows come newest first: refund, purchase, then the 500.00 recharge, whose detail has no
        // order number and keeps its trailing space.
        waitUntil(() -> rows(list) == 3);
        String[][] expected = {{"退款", "退款成功 单号" + no, "+59.90"}, {"购物", "购物成功 单号" + no, "-59.90"},
                {"储值", "储值成功 ", "+500.00"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], text(row(list, i), R.id.tv_type));
            assertEquals(expected[i][1], text(row(list, i), R.id.tv_detail));
            assertEquals(expected[i][2], text(row(list, i), R.id.tv_price));
        }
    }

    /**
     * Posts the order and fails with the server's message unless code is 0; returns the data
     * object, which holds orderNo.
     */
    private JSONObject order(String body) throws Exception {
        JSONObject answer = call("POST", "/orders", body);
        assertEquals(answer.getString("message"), 0, answer.getIntValue("code"));
        return answer.getJSONObject("data");
    }

    /** As the user centre loads it. */
    private static void relatedInfo() {
        // A one-element array lets the callback flag completion; a failure throws AssertionError
        // from inside the callback.
        boolean[] done = {false};
        new MallApi().getUserRelatedInfo(new ActionCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> done[0]);
    }
}
