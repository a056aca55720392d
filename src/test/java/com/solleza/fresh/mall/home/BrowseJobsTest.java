/*
 * Robolectric tests drive the main tabs, the home page, campaign pages, categories and discovery
 * against the `server` inherited from AppTestSupport. Each test checks which tab, rows, toasts and
 * started intents follow from clicks, links and refreshes. The helpers at the end start a screen
 * and block in waitUntil until its asynchronous load has filled a list, then find rows by view
 * type and views by id. Several tests edit the server's seed data, goods map or route table by
 * reflection, and those edits must come before the call that loads the data. The amap.location
 * system property sets the reported position and is cleared after every test.
 */
package com.solleza.fresh.mall.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solleza.common.callback.ActionCallback;
import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.address.ui.activity.SelectAddressActivity;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.baen.TodayRecommend;
import com.solleza.fresh.mall.baen.page.PageInfo;
import com.solleza.fresh.mall.cart.CartModel;
import com.solleza.fresh.mall.category.ui.fragment.CategoryFragment;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.event.SwitchCityServer;
import com.solleza.fresh.mall.event.TokenInvalid;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.goods.ui.activity.SearchResultActivity;
import com.solleza.fresh.mall.home.presenter.HomePresenter;
import com.solleza.fresh.mall.home.ui.CustomHomeActivity;
import com.solleza.fresh.mall.home.ui.TimeLimitActivity;
import com.solleza.fresh.mall.main.JsBridge;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.activity.WebViewActivity;
import com.solleza.fresh.mall.sale.presenter.SaleViewPresenter;
import com.solleza.fresh.mall.sale.ui.SaleFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import q.rorbin.badgeview.QBadgeView;

/** J10–J15: main tabs, delivery location, home page, campaign pages, categories and discovery. */
public class BrowseJobsTest extends AppTestSupport {

    /**
     * Runs after every test, so a position set by one location test cannot decide which place a
     * later test's home page shows.
     */
    @After
    public void resetLocation() {
        System.clearProperty("amap.location");
    }

    @Test
    public void mainTabsSwitchGateTheCartAndBackTwiceLeaves() {
        // Registered before startMain so that any TokenInvalid posted while the guest's main
        // screen starts is counted.
        TokenChecks tokenChecks = new TokenChecks();
        EventBus.getDefault().register(tokenChecks);
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        ViewPager pager = activity.findViewById(R.id.vp_main_container);

        // Bottom layouts map to pager items: layout_2 goes to item 1 and layout_5 to item 4. For a
        // guest, layout_4 starts LoginActivity while the pager stays on item 4 and the fifth
        // bottom icon stays selected.
        activity.findViewById(R.id.layout_2).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.layout_5).performClick();
        assertEquals(4, pager.getCurrentItem());
        activity.findViewById(R.id.layout_4).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals(4, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.iv_bottom_5).isSelected());
        // A new intent with the "page" extra 2 moves the running activity to tab 2 without
        // recreating it.
        main.newIntent(new Intent(activity, MainActivity.class).putExtra("page", 2));
        assertEquals(2, pager.getCurrentItem());
        // A link or push that starts the app opens its tab too.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, new Intent(activity, MainActivity.class).putExtra("page", 2)).setup().get();
        assertEquals(2, ((ViewPager) cold.findViewById(R.id.vp_main_container)).getCurrentItem());
        // A guest's start asks nothing that needs a login, so no answer can end a login made meanwhile.
        settle(300);
        // Zero TokenInvalid events means no request made during the guest's start was answered as
        // needing a login.
        assertEquals(0, tokenChecks.count);

        // The first back press only shows the exit tip and leaves the activity running; the second
        // press finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exit_app_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cartBadgeCountsTheSavedUsersCartAndTheCartTabOpens() {
        // Goods 2 is added twice and goods 4 once, so the expected badge text "3" counts every add
        // (1+1+1) rather than the two distinct goods.
        login("13800138000");
        addToServerCart(2);
        addToServerCart(2);
        addToServerCart(4);
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        // The badge view is read through its field by reflection. The cart count arrives
        // asynchronously, so the test waits for the text before checking that the badge is
        // visible.
        QBadgeView badge = ReflectionHelpers.getField(activity, "cartBadge");
        waitUntil(() -> "3".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, badge.getVisibility());

        // With a logged-in user, the cart tab opens in place at pager item 3 and no other screen
        // is started, so next returns null.
        activity.findViewById(R.id.layout_4).performClick();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.vp_main_container)).getCurrentItem());
        assertNull(next(activity));
    }

    /** Links that name a tab reach MainActivity's tab index: the cart page's empty link and the web page's cart link. */
    @Test
    public void linksThatNameATabOpenThatTab() {
        login("13800138000");
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        ViewPager pager = activity.findViewById(R.id.vp_main_container);
        activity.findViewById(R.id.layout_4).performClick();
        // The user's cart is empty, so the test waits for the empty-cart link to appear. Clicking
        // it returns the pager to item 0 and selects the first bottom icon.
        waitUntil(() -> activity.findViewById(R.id.tv_empty_cart).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tv_empty_cart).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.iv_bottom_1).isSelected());

        // The web screen loads a page from the test server. Its "JsBridge" interface is taken from
        // the WebView's shadow so that bridge methods can be called directly, as page script would
        // call them.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent()
                .putExtra("ROUTE_RULE", new RouteRule(server.baseUrl() + "/h5/service.html"))).setup().get();
        JsBridge bridge = (JsBridge) shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("JsBridge");
        // openCart starts an intent for MainActivity. Delivering that intent through newIntent
        // lands the pager on the cart's item 3.
        bridge.openCart();
        settle(100);
        Intent cart = next(web);
        main.newIntent(cart);
        assertEquals(3, pager.getCurrentItem());
        // The bridge takes a JSON argument; type 1 with code "4" starts goods detail with goodsId
        // 4.
        bridge.openGoodsDetail("{\"type\":1,\"code\":\"4\"}");
        settle(100);
        assertEquals(4, next(web).getIntExtra("goodsId", 0));
    }

    @Test
    public void locationPicksTheNearestPlaceAndShowsItsScopeOnTheHomeLabel() {
        // At the default position the label shows the first seeded place, the today icon is set
        // and the delivery scope type is 1. No other screen starts.
        MainActivity activity = startMain().get();
        assertEquals("五一广场", ((TextView) activity.findViewById(R.id.tv_action_left)).getText().toString());
        assertEquals(R.mipmap.ic_today_to, drawableRes(activity.findViewById(R.id.iv_delivery_scope)));
        assertEquals(1, SessionManager.getInstance().getDeliveryScope().getScopeType());
        assertNull(next(activity));

        // The property value has the form latitude,longitude,code. A position near a second place
        // makes a new main screen show that place and the tomorrow icon.
        System.setProperty("amap.location", "26.112,119.315,0591");
        activity = startMain().get();
        assertEquals("福州火车站", ((TextView) activity.findViewById(R.id.tv_action_left)).getText().toString());
        assertEquals(R.mipmap.ic_tomorrow_to, drawableRes(activity.findViewById(R.id.iv_delivery_scope)));
    }

    @Test
    public void noPlaceNearbyAsksForAnAddressAndRefreshWithoutScopeDoesToo() {
        // This position is near no seeded place, so the main screen starts SelectAddressActivity
        // and the label keeps its placeholder text.
        System.setProperty("amap.location", "30.0,120.0,0591");
        // The activity is built directly rather than through startMain, and the test waits for the
        // started address screen instead of for home rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SelectAddressActivity.class.getName(), next(activity).getComponent().getClassName());
        assertEquals("定位中...", ((TextView) activity.findViewById(R.id.tv_action_left)).getText().toString());

        SwipeRefreshLayout refresh = activity.findViewById(R.id.layout_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals("请选择当前地址!", ShadowToast.getTextOfLatestToast());
        assertEquals(SelectAddressActivity.class.getName(), next(activity).getComponent().getClassName());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void homeDrawsEveryModuleAndItsLinksOpenTheirScreens() {
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<Integer> types = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read. Every listed view type must
        // therefore be laid out within the test window at once.
        for (int i = 0; i < list.getChildCount(); i++) types.add(list.getChildViewHolder(list.getChildAt(i)).getItemViewType());
        for (int type : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 58, 59, 561, 562, 563}) {
            assertTrue("module " + type, types.contains(type));
        }
        // row returns the first attached row of a view type. Type 14 should hold 4 recommended
        // goods, type 59 should hold 2 flash-sale goods, and type 561's activity list should hold
        // 2 entries.
        RecyclerView recommended = row(list, 14).findViewById(R.id.rv_goods);
        assertEquals(4, recommended.getAdapter().getItemCount());
        RecyclerView flashSale = row(list, 59).findViewById(R.id.rv_goods);
        assertEquals(2, flashSale.getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) row(list, 561).findViewById(R.id.rv_activity_1)).getAdapter().getItemCount());

        // The second picture of module 3 links to goods 4 and opens GoodsDetailActivity.
        row(list, 3).findViewById(R.id.iv_pic_2).performClick();
        Intent goods = next(activity);
        assertEquals(GoodsDetailActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(4, goods.getIntExtra("goodsId", 0));

        // The floating image starts MainActivity itself with a tab. Replaying that intent through
        // newIntent moves the main pager to item 2.
        activity.findViewById(R.id.iv_float).performClick();
        Intent tab = next(activity);
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        main.newIntent(tab);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.vp_main_container)).getCurrentItem());

        // This is the home page's inner category pager, separate from vp_main_container. It should
        // have 4 tabs, show the swipe hint, and its first tab's list should hold 4 goods.
        ViewPager tabs = activity.findViewById(R.id.viewPager);
        assertEquals(4, tabs.getAdapter().getCount());
        waitUntil(() -> text(tabs, R.id.tv_more).contains("左右滑动切换分类"));
        RecyclerView hot = (RecyclerView) views(tabs, R.id.recyclerView).get(0);
        assertEquals(4, hot.getAdapter().getItemCount());
    }

    @Test
    public void aPageShowsWhenItsDiscountGoodsFail() {
        addModule("2", "{\"type\":56,\"content\":{\"compStyle\":1,\"goodsIds\":[101]}}");
        serverGoods().remove(2); // discount 101's goods is off the shelf, so the discount goods request fails
        // The page still gets an adapter with 3 items, so a failing discount-goods request does
        // not block it.
        RecyclerView modules = openPage(2).findViewById(R.id.recyclerView);
        assertEquals(3, modules.getAdapter().getItemCount());
    }

    @Test
    public void aModuleOfAStyleTheAppLacksLeavesThePageShown() {
        addModule("2", "{\"type\":56,\"content\":{\"compStyle\":4,\"goodsIds\":[101]}}");
        RecyclerView modules = openPage(2).findViewById(R.id.recyclerView);
        // After the extra settle, the first row still has type 56, so a style of 4 neither drops
        // the module nor breaks the page.
        settle(200);
        assertEquals(56, modules.getChildViewHolder(modules.getChildAt(0)).getItemViewType());
    }

    @Test
    public void aPageWithAnEmptyTabModuleIsShownOnce() {
        // Page "3" is seeded with a single type-57 module whose tabs and categories are empty.
        seed().getJSONObject("pages").put("3", JSON.parseObject("{\"name\":\"专题\",\"modules\":[{\"type\":57,\"content\":{\"tabs\":[],\"categorys\":[]}}]}"));
        int[] shown = {0};
        // The presenter is driven directly; its view counts calls to showPageInfo.
        new HomePresenter(new HomePresenter.HomeView() {
            @Override public void showTodayRecommend(TodayRecommend todayRecommend) { }
            @Override public void showPageInfo(PageInfo pageInfo) { shown[0]++; }
            @Override public void onResult(String result) { }
        }).loadPageInfoById(3);
        // The test waits for the first call, then settles 200 ms more. A late second call would
        // raise the count above 1 and fail the test.
        waitUntil(() -> shown[0] > 0);
        settle(200);
        assertEquals(1, shown[0]);
    }

    @Test
    public void aFailedRefreshStopsTheSpinner() {
        CustomHomeActivity custom = openPage(2);
        // The page is removed after it has been shown, so the refresh request fails with the
        // missing-page toast. The wait in pullToRefresh is the check that the spinner stops
        // anyway.
        seed().getJSONObject("pages").remove("2");
        pullToRefresh(custom.findViewById(R.id.layout_refresh));
        assertEquals("页面不存在", ShadowToast.getTextOfLatestToast());

        MainActivity activity = startMain().get();
        // The same applies to the home page: with its seed removed, the refresh fails and the
        // spinner must still stop.
        seed().getJSONObject("pages").remove("home");
        pullToRefresh(activity.findViewById(R.id.layout_refresh));
    }

    @Test
    public void refreshingTheHomeEndsTheOldCountdownTimersAndClosingItEndsTheRest() {
        ActivityController<MainActivity> main = startMain();
        // Settling first lets the home page's countdown timers start before the baseline count is
        // taken.
        settle(1500);
        long before = timers();
        pullToRefresh(main.get().findViewById(R.id.layout_refresh));
        pullToRefresh(main.get().findViewById(R.id.layout_refresh));
        settle(1500);
        // Two refreshes must not leave more timer threads than before, so each refresh ends the
        // timers of the rows it replaces. Finishing the activity must then drop the count below
        // the baseline.
        assertTrue(timers() <= before);
        main.get().finish();
        settle(1500);
        assertTrue(timers() < before);
    }

    @Test
    public void todayRecommendationPopsUpOnceADay() {
        MainActivity activity = startMain().get();
        // The popup sits in the window's view tree, not in the home list. The test waits until a
        // close icon appears there.
        waitUntil(() -> !views(activity.getWindow().getDecorView(), R.id.iv_close).isEmpty());
        View close = views(activity.getWindow().getDecorView(), R.id.iv_close).get(0);
        View popup = (View) close.getParent();
        while (popup.findViewById(R.id.iv_pic_1) == null) popup = (View) popup.getParent();
        popup.findViewById(R.id.iv_pic_1).performClick();
        assertEquals(1, next(activity).getIntExtra("goodsId", 0));

        MainActivity again = startMain().get();
        // A second start on the same day waits 3.5 s and must show no popup at all.
        settle(3500);
        assertTrue(views(again.getWindow().getDecorView(), R.id.iv_close).isEmpty());
    }

    @Test
    public void marqueeOpensTheNewsDialog() {
        MainActivity activity = startMain().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        ViewGroup marquee = row(list, 15).findViewById(R.id.mv_news);
        ((View) views(marquee, View.NO_ID).stream().filter(v -> v instanceof TextView).findFirst().get()).performClick();
        settle(100);
        // The news dialog's list is found in the window's view tree. It holds 2 items, and the
        // first label is the expected text.
        RecyclerView news = (RecyclerView) views(activity.getWindow().getDecorView(), R.id.rv_news).get(0);
        assertEquals(2, news.getAdapter().getItemCount());
        assertEquals("新用户注册即送10元优惠券", text(news, R.id.tv_label));
    }

    @Test
    public void campaignPagesOpenFromTheirLinks() {
        MainActivity activity = startMain().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The fourth picture of module 17 opens CustomHomeActivity. That intent is then used to
        // build the page, which should have 2 modules and the expected title.
        row(list, 17).findViewById(R.id.iv_pic_4).performClick();
        Intent page = next(activity);
        assertEquals(CustomHomeActivity.class.getName(), page.getComponent().getClassName());
        CustomHomeActivity custom = Robolectric.buildActivity(CustomHomeActivity.class, page).setup().get();
        RecyclerView modules = custom.findViewById(R.id.recyclerView);
        waitUntil(() -> modules.getAdapter() != null);
        assertEquals(2, modules.getAdapter().getItemCount());
        assertEquals("海鲜专题", ((TextView) custom.findViewById(R.id.tv_title)).getText().toString());

        // The third picture of module 16 opens TimeLimitActivity. Built from that intent, the
        // screen lists 2 goods and shows the ends-in countdown title.
        row(list, 16).findViewById(R.id.iv_pic_3).performClick();
        Intent sale = next(activity);
        assertEquals(TimeLimitActivity.class.getName(), sale.getComponent().getClassName());
        TimeLimitActivity limit = Robolectric.buildActivity(TimeLimitActivity.class, sale).setup().get();
        RecyclerView goods = limit.findViewById(R.id.recyclerView);
        waitUntil(() -> goods.getAdapter() != null);
        assertEquals(2, goods.getAdapter().getItemCount());
        assertEquals("距离抢购结束还剩", ((TextView) limit.findViewById(R.id.tv_time_title)).getText().toString());
        assertEquals("限时秒杀", ((TextView) limit.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void timeLimitCountsDownToTheStartAndAnEndedCampaignCloses() {
        // Discount "2" has not started yet, so the title counts down to its start. Discount "3"
        // has ended, so its screen shows the expired toast and finishes itself.
        TimeLimitActivity coming = Robolectric.buildActivity(TimeLimitActivity.class,
                new Intent().putExtra("KEY_DISCOUNT_ID", "2")).setup().get();
        waitUntil(() -> ((TextView) coming.findViewById(R.id.tv_time_title)).getText().length() > 0);
        assertEquals("距离抢购开始还有", ((TextView) coming.findViewById(R.id.tv_time_title)).getText().toString());

        TimeLimitActivity ended = Robolectric.buildActivity(TimeLimitActivity.class,
                new Intent().putExtra("KEY_DISCOUNT_ID", "3")).setup().get();
        waitUntil(ended::isFinishing);
        assertEquals("该活动已经过期", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoriesShowParentsAndChildGridsAndAChildOpensItsGoods() {
        MainActivity activity = startMain().get();
        // There are 3 parents. The first child page's grid shows 3 cells, and the last cell has
        // the name checked below.
        RecyclerView parents = openCategories(activity);
        assertEquals(3, parents.getAdapter().getItemCount());
        ViewPager children = fragmentView(activity, CategoryFragment.class).findViewById(R.id.viewPager);
        settle(100);
        RecyclerView grid = (RecyclerView) views(children, R.id.recyclerView).get(0);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("全部", text(grid.getChildAt(2), R.id.tv_name));
        // A child cell opens SearchResultActivity with that child's CATEGORY 11. The third cell
        // opens CATEGORY 1 instead.
        grid.getChildAt(0).findViewById(R.id.root).performClick();
        Intent result = next(activity);
        assertEquals(SearchResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(11, result.getIntExtra("CATEGORY", 0));
        grid.getChildAt(2).findViewById(R.id.root).performClick();
        assertEquals(1, next(activity).getIntExtra("CATEGORY", 0));

        // Clicking the second parent moves the child pager to page 1.
        parents.getChildAt(1).findViewById(R.id.root).performClick();
        assertEquals(1, children.getCurrentItem());
    }

    @Test
    public void parentsWithoutChildrenLeaveTheCategoriesEmpty() {
        // Every seeded parent has its children cleared. The parent list then ends up with no
        // items, so a parent without children is not shown.
        for (Object parent : seed().getJSONArray("categories")) ((JSONObject) parent).getJSONArray("children").clear();
        MainActivity activity = startMain().get();
        RecyclerView parents = openCategories(activity);
        assertEquals(0, parents.getAdapter().getItemCount());
    }

    @Test
    public void aCitySwitchReloadsTheCategoryPagesInPlace() {
        MainActivity activity = startMain().get();
        RecyclerView parents = openCategories(activity);
        RecyclerView.Adapter<?> first = parents.getAdapter();
        // A city-switch event must replace the parent adapter in the already shown fragment. The
        // waitUntil detects the new adapter by identity, and the child pager again has 3 pages.
        EventBus.getDefault().post(new SwitchCityServer());
        waitUntil(() -> parents.getAdapter() != first);
        ViewPager children = fragmentView(activity, CategoryFragment.class).findViewById(R.id.viewPager);
        assertEquals(3, children.getAdapter().getCount());
    }

    @Test
    public void discoveryShowsItsImageFloorsAndTheirLinks() {
        MainActivity activity = startMain().get();
        // layout_3 opens the discovery tab (SaleFragment). Its floor list must reach 3 items; the
        // first floor shows its title and links to goods 5.
        activity.findViewById(R.id.layout_3).performClick();
        RecyclerView floors = fragmentView(activity, SaleFragment.class).findViewById(R.id.recyclerView);
        waitUntil(() -> floors.getAdapter() != null && floors.getAdapter().getItemCount() == 3);
        assertEquals("海鲜节", text(floors.getChildAt(0), R.id.tv_title));
        floors.getChildAt(0).findViewById(R.id.root).performClick();
        assertEquals(5, next(activity).getIntExtra("goodsId", 0));
    }

    @Test
    public void discoveryLoadsWhenItsDiscountGoodsFail() {
        addModule("sale", "{\"type\":56,\"content\":{\"compStyle\":1,\"goodsIds\":[101]}}");
        serverGoods().remove(2);
        // The discount request fails, but showPage still receives the page with 4 entries. Any
        // onFailure would throw instead.
        assertEquals(4, salePage().getPageList().size());
    }

    @Test
    public void discoveryLoadsWhenItsTabGoodsFail() {
        addModule("sale", "{\"type\":57,\"content\":{\"tabs\":[{\"key\":0,\"value\":\"热销\"}],\"categorys\":[]}}");
        // routes maps a method-and-path key such as "POST /goods/search" to the server's handler
        // for that request.
        Map<String, Object> routes = ReflectionHelpers.getField(server, "routes");
        routes.put("POST /goods/search", routes.get("GET /pages")); // the goods search answers with a failure
        assertEquals(4, salePage().getPageList().size());
    }

    // ---- helpers ----

    public static class TokenChecks {
        /**
         * Counts TokenInvalid events; EventBus calls on once for each posted event while the
         * object is registered.
         */
        int count;

        @Subscribe
        public void on(TokenInvalid event) { count++; }
    }

    /**
     * Returns the server's seed JSON, reached by reflection through its db field. Tests edit this
     * object in place before the screen that reads it loads.
     */
    private JSONObject seed() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "seed");
    }

    /**
     * Returns the server's goods, keyed by goods id; removing an entry takes that goods off the
     * server.
     */
    private Map<Integer, JSONObject> serverGoods() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "goods");
    }

    /** Puts a module first on a page of the server. */
    private void addModule(String page, String module) {
        // Inserts at index 0, so the new module becomes the page's first row, which is what
        // aModuleOfAStyleTheAppLacksLeavesThePageShown reads.
        seed().getJSONObject("pages").getJSONObject(page).getJSONArray("modules").add(0, JSON.parseObject(module));
    }

    private static CustomHomeActivity openPage(int pageId) {
        // The page id travels as the PAGE_ID extra. The method returns once the module list has an
        // adapter, that is, once the page has loaded.
        CustomHomeActivity custom = Robolectric.buildActivity(CustomHomeActivity.class, new Intent().putExtra("PAGE_ID", pageId)).setup().get();
        RecyclerView modules = custom.findViewById(R.id.recyclerView);
        waitUntil(() -> modules.getAdapter() != null);
        return custom;
    }

    private static PageInfo salePage() {
        // A one-element array lets the anonymous view hand its result out. onFailure throws, so a
        // page that reports failure fails the test instead of leaving the wait to run on.
        PageInfo[] page = new PageInfo[1];
        new SaleViewPresenter(new SaleViewPresenter.SaleView() {
            @Override public void showPage(PageInfo pageInfo) { page[0] = pageInfo; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        }).requestPage();
        waitUntil(() -> page[0] != null);
        return page[0];
    }

    /** Pulls the list down as a finger does and waits for the spinner to stop. */
    private static void pullToRefresh(SwipeRefreshLayout refresh) {
        // The spinner is turned on before the listener runs, so the wait below passes only once
        // the refresh result turns it off. Without this the spinner might never have been on and
        // the wait would pass at once.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitUntil(() -> !refresh.isRefreshing());
    }

    private static long timers() {
        // java.util.Timer names its thread "Timer-" plus a number by default, so this counts live
        // threads of such timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
    }

    private ActivityController<MainActivity> startMain() {
        // setup takes the activity through create, start and resume. The method then waits until
        // the home list has an adapter and at least one attached row.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return main;
    }

    private static RecyclerView openCategories(MainActivity activity) {
        // layout_2 is the category tab (pager item 1). The method waits for the parent list's
        // adapter, since categories load asynchronously.
        activity.findViewById(R.id.layout_2).performClick();
        RecyclerView parents = activity.findViewById(R.id.rv_category);
        waitUntil(() -> parents.getAdapter() != null);
        return parents;
    }

    private static void addToServerCart(int goodsId) {
        boolean[] done = new boolean[1];
        // Adds one unit of the goods to the logged-in user's server cart and blocks until the
        // server confirms it; a failure throws.
        new CartModel().addCartItem(goodsId, new ModelCallback<Cart>() {
            @Override public void onSuccess(Cart cart) { done[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        });
        waitUntil(() -> done[0]);
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the returned intent from the started queue. Each call therefore
        // yields the next started screen, or null when none remain.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View row(RecyclerView list, int type) {
        // Only attached rows are searched. The first row with a matching view type wins, and if
        // there is none the test fails with the missing type.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)).getItemViewType() == type) return list.getChildAt(i);
        }
        throw new AssertionError("no row of type " + type);
    }

    private static String text(View root, int id) {
        List<View> found = views(root, id);
        // Returns the text of the first view found by views with that id, or an empty string when
        // there is none.
        return found.isEmpty() ? "" : ((TextView) found.get(0)).getText().toString();
    }

    private static View fragmentView(MainActivity activity, Class<?> type) {
        // Picks the first fragment of the given class from the support fragment manager and
        // returns its view. It throws if no such fragment is attached.
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    private static int drawableRes(View image) {
        // Reads the resource id the image's drawable was created from, so icons are compared by
        // resource rather than by bitmap.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
