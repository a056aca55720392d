/*
 * Covers the user-centre tab of MainActivity and the screens it reaches: account figures, each
 * entry's target screen and extras, the logged-out state, the profile's avatar upload and nickname
 * change, the settings screen's cache handling, feedback, the customer-service page, and analytics
 * events. The helper open clicks a view, runs the main looper, and returns the Intent that click
 * started, failing if none was started. fetch performs a plain HTTP GET against the test server,
 * so uploaded files and the service page are checked as the server actually serves them. Most
 * tests log in first; the logged-out, settings and feedback tests do not.
 */
package com.solleza.fresh.mall.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import cn.jiguang.analytics.android.api.BrowseEvent;
import cn.jiguang.analytics.android.api.CountEvent;
import cn.jiguang.analytics.android.api.Event;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jiguang.analytics.android.api.LoginEvent;
import cn.jiguang.analytics.android.api.PurchaseEvent;
import com.alipay.sdk.app.PayTask;
import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.cart.CartModel;
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity;
import java.util.ArrayList;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.activity.SettingActivity;
import com.solleza.fresh.mall.main.ui.activity.UserActivity;
import com.solleza.fresh.mall.main.ui.activity.UserFeedBackActivity;
import com.solleza.fresh.mall.main.ui.activity.WebViewActivity;
import com.solleza.fresh.mall.main.ui.fragment.UserCenterFragment;
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The user centre and the screens it opens: profile, settings, feedback, customer service, analytics. */
public class UserCentreTest extends AppTestSupport {

    /**
     * Finds the user-centre fragment by type, because the fragment list also holds the other tabs;
     * it fails if the tab has not been created.
     */
    private static UserCenterFragment userCentre(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof UserCenterFragment) return (UserCenterFragment) f;
        throw new AssertionError("no user centre");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the screen it started. */
    private static Intent open(Activity activity, View view) {
        view.performClick();
        // Running the main looper first lets work that the click posted start its activity before
        // the queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reading the next started Intent also removes it from the shadow's queue.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing opened by " + view);
        return next;
    }

    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failing status names the address requested.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void userCentreShowsTheAccountAndOpensEachEntry() throws Exception {
        login("13800138000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking layout_5 switches to the user-centre tab.
        activity.findViewById(R.id.layout_5).performClick();
        View uc = userCentre(activity).getView();
        // The balance arrives asynchronously, and the other figures are read only after it is
        // shown.
        waitUntil(() -> text(uc, R.id.tv_balance).equals("500.00"));
        // waitCommentBadge is private, so it is read by reflection.
        Field badge = UserCenterFragment.class.getDeclaredField("waitCommentBadge");
        badge.setAccessible(true);
        assertEquals("1", ((TextView) badge.get(userCentre(activity))).getText().toString());
        assertEquals("小鲜", text(uc, R.id.tv_name));
        assertEquals("2", text(uc, R.id.tv_coupon_num));
        assertEquals("1", text(uc, R.id.tv_hongbao_num));
        assertEquals("我的权益", text(uc, R.id.tv_to_join_member));
        assertEquals(View.VISIBLE, uc.findViewById(R.id.iv_user_member_sign).getVisibility());
        android.support.v7.widget.RecyclerView cards = uc.findViewById(R.id.rv_recharge_set);
        // Three recharge cards are listed.
        assertEquals(3, cards.getAdapter().getItemCount());
        // Clears any Intents queued before the entry clicks, so each open() sees only the screen
        // started by its own click.
        shadowOf(activity).clearNextStartedActivities();

        // Each entry holds a view id, the expected target's simple class name, and the int extra
        // expected on that target, or null when none is checked.
        Object[][] entries = {
                {R.id.iv_setting, "SettingActivity", null}, {R.id.iv_avatar, "UserActivity", null},
                {R.id.tv_name, "UserActivity", null}, {R.id.tv_user_order, "OrderListActivity", null},
                {R.id.tv_wait_pay, "OrderListActivity", 1}, {R.id.tv_wait_send, "OrderListActivity", 2},
                {R.id.tv_has_send, "OrderListActivity", 3}, {R.id.tv_wait_comment, "OrderListActivity", 4},
                {R.id.tv_collection, "CollectionActivity", null}, {R.id.tv_gift, "GiftExchangeActivity", null},
                {R.id.tv_invoice, "OrderListForInvoiceActivity", null}, {R.id.layout_coupon, "CouponActivity", null},
                {R.id.layout_balance, "BalanceActivity", null}, {R.id.layout_hongbao, "SeafoodActivity", null},
                {R.id.layout_invite, "InviteActivity", null}, {R.id.tv_to_join_member, "PrivilegeActivity", null},
                {R.id.layout_join_member, "PrivilegeActivity", null}, {R.id.tv_privilege_3, "PrivilegeActivity", 2}};
        for (Object[] e : entries) {
            Intent next = open(activity, uc.findViewById((Integer) e[0]));
            // Matching on the simple name preceded by a dot means targets whose classes are not
            // imported here can still be checked.
            assertTrue(e[1] + " <- " + next, next.getComponent().getClassName().endsWith("." + e[1]));
            if (e[2] != null) {
                // The extra key depends on the target, for example tv_wait_pay gives
                // KEY_ORDER_STATUS 1 and tv_privilege_3 gives KEY_PRIVILEGE 2; a missing extra
                // reads as -1 and fails.
                String key = e[1].equals("PrivilegeActivity") ? "KEY_PRIVILEGE" : "KEY_ORDER_STATUS";
                assertEquals(e[2], next.getIntExtra(key, -1));
            }
        }
    }

    @Test
    public void loggedOutUserCentreShowsNoAccountAndAsksToLogIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.layout_5).performClick();
        View uc = userCentre(activity).getView();
        assertEquals(activity.getString(R.string.no_login), text(uc, R.id.tv_name));
        assertEquals("¥0.00", text(uc, R.id.tv_balance));
        assertEquals(View.GONE, uc.findViewById(R.id.iv_user_member_sign).getVisibility());
        // Every entry that needs an account opens the login screen instead.
        for (int id : new int[]{R.id.tv_wait_pay, R.id.layout_balance, R.id.tv_recharge, R.id.iv_avatar, R.id.tv_to_join_member})
            assertEquals(LoginActivity.class.getName(), open(activity, uc.findViewById(id)).getComponent().getClassName());
        // Settings and customer service need no account.
        assertEquals(SettingActivity.class.getName(), open(activity, uc.findViewById(R.id.iv_setting)).getComponent().getClassName());
    }

    @Test
    public void profileTakesAnUploadedAvatarAndANewNickname() throws Exception {
        login("13900139000");
        // A 120×80 PNG is saved in the public pictures folder for the avatar click to find and
        // upload.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals("阿海", text(activity.getWindow().getDecorView(), R.id.tv_nickname));

        activity.findViewById(R.id.layout_avatar).performClick();
        // The session avatar changes to an uploaded URL only after the upload completes.
        waitUntil(() -> SessionManager.getInstance().getUser().getAvatar().contains("/uploads/"));
        String avatar = SessionManager.getInstance().getUser().getAvatar();
        assertTrue(avatar, avatar.startsWith(server.baseUrl()));
        // The uploaded picture must be served back by the test server and must not be empty.
        assertTrue(fetch(avatar).length() > 0);

        activity.findViewById(R.id.layout_nickname).performClick();
        ((EditText) activity.findViewById(R.id.et_content)).setText("海哥");
        activity.findViewById(R.id.tv_ok).performClick();
        waitUntil(() -> text(activity.getWindow().getDecorView(), R.id.tv_nickname).equals("海哥"));
        // The nickname change keeps the uploaded avatar.
        assertEquals(avatar, SessionManager.getInstance().getUser().getAvatar());
    }

    @Test
    public void settingsShowVersionAndCacheSizeAndClearTheCache() throws Exception {
        // A 4096-byte file in the picture cache folder gives the settings screen a known size to
        // report.
        File cache = new File(Environment.getExternalStorageDirectory(), "bj/picCache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "ad.png"))) {
            out.write(new byte[4096]);
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("v 1.0", text(root, R.id.tv_version));
        // The cache size is computed asynchronously; 4096 bytes gives a label beginning with 4.
        waitUntil(() -> text(root, R.id.tv_cache_size).startsWith("4"));
        // No account: logging out is not offered.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_logout).getVisibility());

        activity.findViewById(R.id.layout_clean_cache).performClick();
        // Clearing empties the size label, shows the done toast, and deletes the files but keeps
        // the folder, so listFiles returns an empty array.
        waitUntil(() -> text(root, R.id.tv_cache_size).isEmpty());
        assertEquals(activity.getString(R.string.clear_cache_done), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cache.listFiles().length);

        assertEquals(UserFeedBackActivity.class.getName(), open(activity, activity.findViewById(R.id.tv_feedback)).getComponent().getClassName());
        assertTrue(open(activity, activity.findViewById(R.id.layout_about)).getComponent().getClassName().endsWith("AboutActivity"));
        // Without an account, both the user-info and address entries open the login screen.
        assertEquals(LoginActivity.class.getName(), open(activity, activity.findViewById(R.id.tv_user_info)).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), open(activity, activity.findViewById(R.id.tv_address)).getComponent().getClassName());
    }

    @Test
    public void feedbackIsRefusedWhenEmptyAndAcknowledgedWhenSent() {
        UserFeedBackActivity activity = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();
        // An empty feedback is refused by a toast and keeps the screen open.
        activity.findViewById(R.id.tv_commit).performClick();
        assertEquals("请输入意见", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.et_feedback)).setText("希望多上些海鲜");
        activity.findViewById(R.id.tv_commit).performClick();
        // Sending is asynchronous, and the screen finishes only on success.
        waitUntil(activity::isFinishing);
        assertEquals("您的意见已成功提交!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerServiceOpensTheServicePageFromEachScreen() throws Exception {
        login("13800138000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected URL is the test server's service page, with an id parameter whose value is
        // empty.
        String page = server.baseUrl() + "/h5/service.html?id=";
        int screens = 0;
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // Tabs use different views for the customer-service button, so three ids are tried in
            // turn and tabs without any of them are skipped.
            View button = tab.getView().findViewById(R.id.iv_action_gm);
            if (button == null) button = tab.getView().findViewById(R.id.iv_action_right);
            if (button == null) button = tab.getView().findViewById(R.id.tv_gm);
            if (button == null) continue;
            Intent next = open(activity, button);
            assertEquals(tab.toString(), WebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(page, ((RouteRule) next.getSerializableExtra("ROUTE_RULE")).getUrl());
            screens++;
        }
        // Exactly four tabs must offer the button.
        assertEquals("home, sale, cart and user centre", 4, screens);
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The order list has its own button, which opens the same page.
        Intent next = open(orders, orders.findViewById(R.id.iv_action));
        assertEquals(page, ((RouteRule) next.getSerializableExtra("ROUTE_RULE")).getUrl());
        // The service page is fetched from the test server to show that it is really served.
        assertTrue(fetch(page).contains("客服"));
    }

    @Test
    public void analyticsEventsReachJAnalytics() {
        // The main screen is built before login, and the events checked below include a successful
        // login event.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        login("13800138000");
        main.get().findViewById(R.id.iv_action_search).performClick();
        ActivityController<OrderListActivity> orders = Robolectric.buildActivity(OrderListActivity.class).setup();
        // The order list stays open for over a second before it is destroyed, and a browse event
        // with id 4 is expected among the events.
        settle(1100);
        orders.pause().stop().destroy();
        // A purchase paid with Alipay at checkout is reported in yuan: goods 2 at ¥9.90 plus ¥5 freight.
        Cart[] line = {null};
        // Adds goods 2 to the cart through the cart API, so checkout starts from a real cart line.
        new CartModel().addCartItem(2, new ModelCallback<Cart>() {
            @Override public void onSuccess(Cart cart) { line[0] = cart; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> line[0] != null);
        ConfirmOrderActivity checkout = Robolectric.buildActivity(ConfirmOrderActivity.class, new Intent(main.get(), ConfirmOrderActivity.class)
                .putExtra("KEY_CART_GOODS", new ArrayList<>(Arrays.asList(line[0])))).setup().get();
        waitUntil(() -> text(checkout.getWindow().getDecorView(), R.id.tv_heji).length() > 0);
        // 9000 is Alipay's success status, so the Alipay payment started by the commit click
        // succeeds.
        PayTask.setResultStatus("9000");
        checkout.findViewById(R.id.tv_pay_alipay).performClick();
        checkout.findViewById(R.id.tv_commit).performClick();
        waitUntil(() -> JAnalyticsInterface.EVENTS.stream().anyMatch(e -> e instanceof PurchaseEvent));
        // The events are copied to a list once, so every check below sees the same set.
        List<Event> events = Arrays.asList(JAnalyticsInterface.EVENTS.toArray(new Event[0]));
        PurchaseEvent purchase = (PurchaseEvent) events.stream().filter(e -> e instanceof PurchaseEvent).findFirst().get();
        // The price is in yuan: 9.90 for the goods plus 5.00 freight gives 14.9.
        assertEquals(14.9, purchase.getPurchasePrice(), 0.001);
        assertEquals("支付宝", purchase.getKeyValues().get("payWay"));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e instanceof CountEvent && "2".equals(((CountEvent) e).getEventId())));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e instanceof BrowseEvent && "4".equals(((BrowseEvent) e).getBrowseId())));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e instanceof LoginEvent && ((LoginEvent) e).isLoginSuccess()));
    }
}
