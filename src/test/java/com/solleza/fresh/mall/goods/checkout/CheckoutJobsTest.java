/*
 * Runs checkout end to end through the real activities under Robolectric, against the `server`
 * inherited from AppTestSupport. Each test logs in and builds cart lines through CartModel. It
 * then opens ConfirmOrderActivity with those lines and checks texts, toasts, started intents and
 * the order the server hands back. The helpers chain async callbacks and block in waitUntil until
 * a result lands, so every step finishes before the next reads a view. Some tests change the
 * server's private "db" by reflection partway through, locking on it while other threads may use
 * it. startLoggedIn must run first because it sets `main`, which checkout() uses as the Intent's
 * context.
 */
package com.solleza.fresh.mall.goods.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.orhanobut.hawk.Hawk;
import com.solleza.common.callback.ActionCallback;
import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.address.AddressApi;
import com.solleza.fresh.mall.baen.Address;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.Coupon;
import com.solleza.fresh.mall.baen.GoodsOrder;
import com.solleza.fresh.mall.cart.CartModel;
import com.solleza.fresh.mall.common.api.ApiConstants;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.goods.GoodsApi;
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity;
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity;
import com.solleza.fresh.mall.goods.ui.activity.GoodsListActivity;
import com.solleza.fresh.mall.goods.ui.activity.SelectPaymentActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.member.ui.activity.BalanceActivity;
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter;
import com.solleza.fresh.mall.network.volley.VolleyClient;
import com.solleza.fresh.mall.network.volley.VolleyResponse;
import com.solleza.fresh.mall.order.OrderModel;
import com.solleza.fresh.mall.order.ui.activity.OrderDetailActivity;
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Checkout and payment as the user runs them, from the cart's selected goods to the paid order. */
public class CheckoutJobsTest extends AppTestSupport {

    /**
     * Null until startLoggedIn assigns it; checkout() builds its Intent from this activity.
     */
    private MainActivity main;

    /** The app starts and picks the place it is at (五一广场, 即时达), and the user logs in. */
    private void startLoggedIn(String phone) {
        // Written before MainActivity is built so that its setup already finds the record for
        // today.
        Hawk.put("HAWK_KEY_TODAY_RECOMMEND_TIME_RECORD", System.currentTimeMillis()); // today's popup seen
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scope is filled in asynchronously after setup; the later tests expect checkout to
        // read it as "即时达".
        waitUntil(() -> SessionManager.getInstance().getDeliveryScope() != null);
        boolean[] done = {false};
        MallApi api = new MallApi();
        // The calls nest through then(): send the code, then log in with the code the server
        // recorded for this phone, then load the user info. done[0] flips only after all three
        // succeed, and any failure throws inside its callback.
        api.sendVerifyCode(phone, then(() -> api.loginByPhone(RuntimeEnvironment.getApplication(), phone,
                server.lastSmsCode(phone), then(() -> api.getUserRelatedInfo(then(() -> done[0] = true))))));
        waitUntil(() -> done[0]);
    }

    /**
     * Turns a Runnable into an ActionCallback: success runs the next step, and failure throws
     * AssertionError carrying the message so a broken step is not silently dropped.
     */
    private static ActionCallback then(Runnable next) {
        return new ActionCallback() {
            @Override public void onSuccess() { next.run(); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        };
    }

    /**
     * Passes a collecting callback to `call`, waits until it has one value and returns that first
     * value. A list is used because the anonymous class can only capture effectively final locals.
     * Later successes are appended but ignored.
     */
    private static <T> T await(Consumer<ModelCallback<T>> call) {
        List<T> got = new ArrayList<>();
        call.accept(new ModelCallback<T>() {
            @Override public void onSuccess(T t) { got.add(t); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    /** The cart lines as the cart hands them to checkout, after "+" on each goods given. */
    private ArrayList<Cart> cart(int... goodsIds) {
        // Keyed by goods id, so a repeated id adds the item again and keeps only the Cart of its
        // last add, in first-seen order. For example, cart(1, 1) gives one line, which the first
        // test counts as "共2件商品".
        Map<Integer, Cart> lines = new LinkedHashMap<>();
        for (int id : goodsIds) lines.put(id, await(cb -> new CartModel().addCartItem(id, cb)));
        return new ArrayList<>(lines.values());
    }

    /** A saved address at these coordinates, added the way AddNewAddressActivity adds one. */
    private Address addAddress(String name, double lat, double lng) {
        // Sent as form fields; lat and lng go as strings, and placeId is always 0.
        Map<String, Object> p = new HashMap<>();
        p.put("userName", "李四"); p.put("phone", "13700137000"); p.put("street", "1号"); p.put("tag", "公司");
        p.put("address", name); p.put("placeId", 0); p.put("lat", String.valueOf(lat)); p.put("lng", String.valueOf(lng)); p.put("name", name);
        Address[] a = {null};
        // Only onSuccess is overridden, so a failed post never sets a[0] and the wait below never
        // sees an address.
        VolleyClient.Companion.getInstance().post(ApiConstants.ApiUrls.INSTANCE.addAddressUrl(), p, new ResponseListenerAdapter() {
            @Override public void onSuccess(VolleyResponse r) { a[0] = JSON.parseObject(r.getData(), Address.class); }
        });
        waitUntil(() -> a[0] != null);
        return a[0];
    }

    private ConfirmOrderActivity checkout(ArrayList<Cart> carts) {
        // The cart lines travel as the "KEY_CART_GOODS" extra. Once tv_heji has text, the first
        // order check has been shown.
        Intent intent = new Intent(main, ConfirmOrderActivity.class).putExtra("KEY_CART_GOODS", carts);
        ConfirmOrderActivity activity = Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
        waitUntil(() -> text(activity, R.id.tv_heji).length() > 0);
        return activity;
    }

    /** AddressActivity, opened for a result, hands back the address the user taps. */
    private void chooseAddress(ConfirmOrderActivity activity, Address address) {
        // Tapping the address row starts the picker. The test only asserts that it was opened in
        // select mode, then feeds the result straight back.
        activity.findViewById(R.id.layout_address_default).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertTrue(pick.getBooleanExtra("is_select", false));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result_selected_address", address));
        // The address line starting with the chosen name shows the result has been applied.
        waitUntil(() -> text(activity, R.id.tv_address).startsWith(address.getName()));
    }

    private GoodsOrder order(String orderNo) {
        return await(cb -> new OrderModel().getOrderDetail(orderNo, cb));
    }

    private JSONObject goods(int id) {
        // Reads the server's private db.goods map by reflection. The JSONObject returned is the
        // map's own entry, so put() on it changes what the server then serves, as
        // goods(1).put("stock", 1) does.
        Map<Integer, JSONObject> goods = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "goods");
        return goods.get(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A DialogPlus lives in the activity's decor view: the shown view with exactly this text. */
    private static TextView find(View v, String text) {
        // Searches depth-first and matches only a shown TextView whose text is exactly equal. The
        // first hit in child order wins, and null means no match.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private static void tap(Activity a, String text) {
        // Looks up twice: once in the wait until it appears, then a fresh lookup for the click.
        waitUntil(() -> find(a.getWindow().getDecorView(), text) != null);
        find(a.getWindow().getDecorView(), text).performClick();
    }

    /** Commits, waits for the paid dialog and opens the order from it. */
    private GoodsOrder commitPaidAndViewOrder(ConfirmOrderActivity a) {
        // After the paid dialog, "查看订单" must start OrderDetailActivity. Its order-number extra is
        // used to fetch the stored order from the server.
        a.findViewById(R.id.tv_commit).performClick();
        tap(a, "订单支付成功");
        tap(a, "查看订单");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        return order(detail.getStringExtra("EXTRA_KEY_USER_ORDER_NO"));
    }

    /** The time picker's wheel (0: dates, 1: slots of the chosen date). */
    private static NumberPicker wheel(int i) {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Walks content, then child 0, then child 1, then child i to reach the picker's wheels, so
        // any change to the dialog's layout breaks this lookup.
        return (NumberPicker) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getChildAt(i);
    }

    private static String day(long millis) {
        // Uses the default locale with the same "MM月dd日" form the wheel labels are compared
        // against.
        return new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(new Date(millis));
    }

    // J26: the address nearby is picked, the order check fills totals, coupons and cashback; the paid order is on the server.
    @Test
    public void placeOrderWithTheCheckedTotalsAndTheServerHoldsIt() {
        // cart(1, 1) is one line of quantity 2, shown in total as 119.80.
        startLoggedIn("13800138000");
        ConfirmOrderActivity a = checkout(cart(1, 1));
        assertEquals("张三", text(a, R.id.tv_name));
        assertEquals("即时达", text(a, R.id.tv_scope_type));
        assertEquals("共2件商品", text(a, R.id.tv_item_number));
        assertEquals(" 119.80", text(a, R.id.tv_total_price));
        assertEquals(" 0.00", text(a, R.id.tv_freight));
        assertEquals("2 张可用", text(a, R.id.tv_coupon_label));
        assertTrue(text(a, R.id.tv_to_join_member).matches("可返现 5\\.99\\s+免运费\\s*"));
        // Tapping the goods row opens GoodsListActivity rather than changing the order.
        a.findViewById(R.id.layout_carts).performClick();
        assertEquals(GoodsListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        GoodsOrder order = commitPaidAndViewOrder(a);
        assertEquals("WAIT_SELLER_SEND_GOODS", order.getOrderStatus());
        // The stored payment "11980" is the shown 119.80 times 100.
        assertEquals("11980", order.getPayment());
        assertEquals(2, order.getItemList().get(0).getQuantity());
    }

    // J27: an address of another warehouse is checked for stock there; short stock stops the order until it changes back.
    @Test
    public void anotherAddressIsCheckedForStockInItsWarehouse() {
        startLoggedIn("13800138000");
        ArrayList<Cart> carts = cart(1, 1, 9);
        // Stock drops to 1 only after the cart already holds 2, so adding to the cart did not
        // fail. Here, only the other address's check reports short stock.
        goods(1).put("stock", 1);
        ConfirmOrderActivity a = checkout(carts);
        // Read before another address is added, so index 0 is an address that existed before this
        // test added any.
        Address home = await((Consumer<ModelCallback<List<Address>>>) cb -> new AddressApi().getAddressList(cb)).get(0);
        chooseAddress(a, addAddress("福州火车站", 26.112, 119.315));
        waitUntil(() -> "仓库库存不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("明日达", text(a, R.id.tv_scope_type));
        // Commit stays disabled while the stock is short; choosing the first address again enables
        // it.
        assertFalse(a.findViewById(R.id.tv_commit).isEnabled());

        chooseAddress(a, home);
        assertEquals("即时达", text(a, R.id.tv_scope_type));
        assertTrue(a.findViewById(R.id.tv_commit).isEnabled());
    }

    // J28: slots follow the scope type (none, tomorrow only, presale); the slot and the message go with the order.
    @Test
    public void deliverySlotsFollowTheScopeAndGoWithTheMessage() throws Exception {
        startLoggedIn("13800138000");
        ConfirmOrderActivity a = checkout(cart(1));
        // This address gets no delivery: both the time row and commit only toast, and commit stays
        // enabled.
        chooseAddress(a, addAddress("长乐国际机场", 25.9353, 119.6633));
        a.findViewById(R.id.layout_time).performClick();
        assertEquals("该地址无法配送!", ShadowToast.getTextOfLatestToast());
        // After the reset the latest toast is empty, so the wait below can only match a toast
        // raised by the commit.
        ShadowToast.reset();
        a.findViewById(R.id.tv_commit).performClick();
        waitUntil(() -> "该地址无法配送!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.findViewById(R.id.tv_commit).isEnabled());

        chooseAddress(a, addAddress("福州火车站", 26.112, 119.315));
        // For a "明日达" address the first slot ends in "09:00前".
        waitUntil(() -> text(a, R.id.tv_hope_time).endsWith("09:00前"));
        a.findViewById(R.id.layout_time).performClick();
        // 86_400_000 ms is 24 hours, and the date wheel must offer that one day only.
        String tomorrow = day(System.currentTimeMillis() + 86_400_000L);
        assertEquals(Arrays.asList(tomorrow), Arrays.asList(wheel(0).getDisplayedValues()));
        // Index 1 on the slot wheel is the 11:00 slot, as the assertion below shows.
        wheel(1).setValue(1);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        assertEquals(tomorrow + " 11:00前", text(a, R.id.tv_hope_time));

        a.findViewById(R.id.layout_message_to_seller).performClick();
        ((EditText) waitForView(a, R.id.et_message_to_seller)).setText("放门口");
        waitForView(a, R.id.tv_ok).performClick();
        assertEquals("放门口", text(a, R.id.tv_message_to_seller));
        // The message dialog must be gone before the paid-dialog taps search the decor view.
        waitUntil(() -> a.findViewById(R.id.dialogplus_outmost_container) == null);

        GoodsOrder order = commitPaidAndViewOrder(a);
        assertEquals("放门口", order.getRemark());
        assertEquals("TOMORROW_DELIVER", order.getDeliverType());
        // Turns the "MM月dd日" label into MM-dd, prefixes the current year, appends 11:00:00, and
        // parses it in the default time zone to compare with the stored millis.
        String when = new SimpleDateFormat("yyyy").format(new Date()) + "-" + tomorrow.replace("月", "-").replace("日", "") + " 11:00:00";
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(when).getTime(), order.getExpectDeliverTime());

        // Goods 5 is presale: its only date is the day of the goods' "presaleDeliver" field.
        ConfirmOrderActivity presale = checkout(cart(5));
        presale.findViewById(R.id.layout_time).performClick();
        assertEquals(Arrays.asList(day(goods(5).getLongValue("presaleDeliver"))), Arrays.asList(wheel(0).getDisplayedValues()));
    }

    /**
     * Dialogs live in the decor view, so the view is awaited there until it is both present and
     * shown, then looked up again.
     */
    private static View waitForView(Activity a, int id) {
        waitUntil(() -> a.getWindow().getDecorView().findViewById(id) != null && a.getWindow().getDecorView().findViewById(id).isShown());
        return a.getWindow().getDecorView().findViewById(id);
    }

    // J29: a coupon chosen in CouponActivity re-checks the order, and the order is placed with it.
    @Test
    public void couponChosenAtCheckoutReChecksTheOrderAndGoesWithIt() {
        startLoggedIn("13800138000");
        ConfirmOrderActivity a = checkout(cart(1, 1));
        // Tapping the coupon label opens CouponActivity with the usable coupons as an extra. The
        // test picks "C1002" from them and returns it as the result.
        a.findViewById(R.id.tv_coupon_label).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), pick.getComponent().getClassName());
        Coupon twenty = null;
        // If "C1002" is absent, twenty stays null and null is passed back.
        for (Coupon c : (List<Coupon>) pick.getSerializableExtra("KEY_USE_ABLE_COUPONS")) if (c.getCouponNo().equals("C1002")) twenty = c;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("KEY_RESULT_SELECTED_COUPON", twenty));
        // 119.80 minus the 20.00 coupon gives 99.80.
        waitUntil(() -> "99.80".equals(text(a, R.id.tv_heji)));
        assertEquals("- 20.00", text(a, R.id.tv_coupon_label));
        // Choosing the address again re-checks the order with the coupon still chosen.
        chooseAddress(a, await((Consumer<ModelCallback<List<Address>>>) cb -> new AddressApi().getAddressList(cb)).get(0));
        // Gives the re-check from the address change time to land before the total is read again.
        settle(1000);
        assertEquals("99.80", text(a, R.id.tv_heji));

        GoodsOrder order = commitPaidAndViewOrder(a);
        // The stored amounts are 20.00 and 99.80 times 100.
        assertEquals("2000", order.getDiscountFee());
        assertEquals("9980", order.getPayment());
    }

    // A stock check that fails is shown, as the order check beside it is.
    @Test
    public void aFailedStockCheckIsShown() {
        startLoggedIn("13800138000");
        ConfirmOrderActivity a = checkout(cart(1));
        Object db = ReflectionHelpers.getField(server, "db");
        // Locked on db because the server reaches the same map from other threads.
        synchronized (db) {
            ReflectionHelpers.<Map<Integer, JSONObject>>getField(db, "goods").remove(1);
        }
        ShadowToast.reset();
        chooseAddress(a, addAddress("福州火车站", 26.112, 119.315));
        // With goods 1 gone, choosing the address brings two toasts after the reset, and the stock
        // check's "商品不存在" is the latest.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());
    }

    // The order is placed to be paid by WeChat, but it closes before the payment is prepared: the user is told.
    @Test
    public void aWechatPaymentThatCannotBePreparedIsShown() {
        startLoggedIn("13800138000");
        // Installs a package named "com.tencent.mm" in the shadow package manager so the app sees
        // WeChat and offers it.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        ConfirmOrderActivity a = checkout(cart(1));
        a.findViewById(R.id.tv_pay_wechat).performClick();
        Object db = ReflectionHelpers.getField(server, "db");
        Map<String, JSONObject> orders = ReflectionHelpers.getField(db, "orders");
        int before;
        // Counted under the same lock so the new order can be told apart from those already
        // stored.
        synchronized (db) { before = orders.size(); }
        a.findViewById(R.id.tv_commit).performClick();
        // The order reaches the server while its reply waits for the main looper.
        long end = System.currentTimeMillis() + 10_000;
        // Busy-waits on the test thread, polling every 20 ms for up to 10 s. The main looper gets
        // no turn meanwhile, so the order is closed before the app handles the reply.
        while (true) {
            synchronized (db) {
                if (orders.size() > before) {
                    // Takes the last value in the map's iteration order as the new order.
                    new ArrayList<>(orders.values()).get(orders.size() - 1).put("orderStatus", "CLOSE_BY_SYS");
                    break;
                }
            }
            assertTrue(System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        waitUntil(() -> "订单已支付或已关闭".equals(ShadowToast.getTextOfLatestToast()));
    }

    // J30: without balance or WeChat, Alipay pays; its unpaid answer leads to the unpaid orders, a paid one back to shopping.
    @Test
    public void payWithoutBalanceByAlipayUnpaidThenPaid() {
        // A different user, who starts with no saved address.
        startLoggedIn("13700000001");
        ArrayList<Cart> carts = cart(2);
        // Built directly, not through checkout(), because that helper waits for tv_heji; this test
        // waits for the empty-address layout instead.
        ConfirmOrderActivity none = Robolectric.buildActivity(ConfirmOrderActivity.class,
                new Intent().putExtra("KEY_CART_GOODS", carts)).setup().get();
        waitUntil(() -> none.findViewById(R.id.layout_empty_address).isShown());
        none.findViewById(R.id.tv_commit).performClick();
        assertEquals("请确认地址信息", ShadowToast.getTextOfLatestToast());

        // A new checkout after this picks up the added address.
        addAddress("五一广场", 26.0745, 119.2966);
        ConfirmOrderActivity a = checkout(carts);
        assertEquals(" 5.00", text(a, R.id.tv_freight));
        assertEquals("14.90", text(a, R.id.tv_heji));
        assertTrue(text(a, R.id.tv_to_join_member).startsWith("开通可返现 0.49"));
        assertEquals(View.GONE, a.findViewById(R.id.tv_pay_wechat).getVisibility());
        assertTrue(a.findViewById(R.id.tv_go_recharge).isShown());
        // Without enough balance, tapping the balance row opens BalanceActivity instead of
        // choosing it.
        a.findViewById(R.id.layout_pay_way_balance).performClick();
        assertEquals(BalanceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.tv_commit).performClick();
        // Before setResultStatus("9000") the payment does not succeed, and "去支付" leads to the
        // order list with KEY_ORDER_STATUS 1.
        tap(a, "去支付");
        Intent unpaid = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), unpaid.getComponent().getClassName());
        assertEquals(1, unpaid.getIntExtra("KEY_ORDER_STATUS", 0));
        // The first page's first order is the one just placed, still awaiting payment.
        assertEquals("WAIT_BUYER_PAY", await((Consumer<ModelCallback<List<GoodsOrder>>>) cb -> new OrderModel().loadOrderPage(0, cb)).get(0).getOrderStatus());

        // Result status "9000" turns the same flow into the paid dialog, whose "继续逛逛" returns to
        // MainActivity on page 0.
        PayTask.setResultStatus("9000");
        ConfirmOrderActivity paid = checkout(cart(2));
        paid.findViewById(R.id.tv_commit).performClick();
        tap(paid, "订单支付成功");
        tap(paid, "继续逛逛");
        Intent home = shadowOf(paid).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("page", -1));
    }

    // J31: SelectPaymentActivity shows the amount from the pay rate, and its Pay button pays the chosen way.
    @Test
    public void selectPaymentShowsTheAmountAndItsPayButtonPays() {
        startLoggedIn("13800138000");
        // An unpaid order created through GoodsApi rather than ConfirmOrderActivity, so
        // SelectPaymentActivity has an order to pay.
        GoodsOrder unpaid = await(cb -> new GoodsApi().submitCouponOrder(1004, false, "", cart(1, 1), "", 0, false, "", 1, cb));
        SelectPaymentActivity pay = Robolectric.buildActivity(SelectPaymentActivity.class, new Intent().putExtra("goodsOrder", unpaid)).setup().get();
        waitUntil(() -> text(pay, R.id.tv_total).length() > 0);
        // Both amounts read 119.80.
        assertEquals("支付金额 $119.80 约合 ¥119.80", text(pay, R.id.tv_total));
        // Without the "9000" result, Pay ends in the "取消支付" toast.
        pay.findViewById(R.id.tv_pay).performClick();
        waitUntil(() -> "取消支付".equals(ShadowToast.getTextOfLatestToast()));

        PayTask.setResultStatus("9000");
        pay.findViewById(R.id.tv_pay).performClick();
        tap(pay, "继续购物");
        assertEquals(MainActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    // Backing out of the card payment page leaves the payment screen as it was.
    @Test
    public void backingOutOfTheCardPageKeepsThePaymentScreen() {
        startLoggedIn("13800138000");
        GoodsOrder unpaid = await(cb -> new GoodsApi().submitCouponOrder(1004, false, "", cart(1), "", 0, false, "", 1, cb));
        SelectPaymentActivity pay = Robolectric.buildActivity(SelectPaymentActivity.class, new Intent().putExtra("goodsOrder", unpaid)).setup().get();
        waitUntil(() -> text(pay, R.id.tv_total).length() > 0);
        // Choosing card makes Pay start the card page. A RESULT_CANCELED with null data from it
        // must not finish the payment screen.
        pay.findViewById(R.id.tv_card).performClick();
        pay.findViewById(R.id.tv_pay).performClick();
        shadowOf(pay).receiveResult(shadowOf(pay).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(pay.isFinishing());
    }
}
