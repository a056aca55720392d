/*
 * Drives the goods screens in Robolectric against the test shop server: search with hot words,
 * suggestions and history, keyword and category results, goods detail with its countdown, buttons,
 * reviews and favourites, and the collection screen. Tests seed or change server data by
 * reflection on its db and log in through the inherited login where the job needs a user. They
 * then tap views and poll with waitUntil until the server's replies reach the screen. The helpers
 * at the end find views by id across whole windows, so fragments and pager pages are searched too.
 */
package com.solleza.fresh.mall.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.hawk.Hawk;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.GoodsDetail;
import com.solleza.fresh.mall.collection.CollectionActivity;
import com.solleza.fresh.mall.common.helper.CartManager;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.goods.ui.activity.CommentActivity;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.goods.ui.activity.SearchActivity;
import com.solleza.fresh.mall.goods.ui.activity.SearchResultActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J16–J19, J24, J25: search, result lists, goods detail, reviews, favourites and the collection screen. */
public class GoodsJobsTest extends AppTestSupport {

    @Test
    public void searchShowsHotWordsSuggestsWhileTypingAndKeepsHistory() {
        // Ten earlier searches, h0 to h9, fill the stored history before the screen opens.
        ArrayList<String> earlier = new ArrayList<>();
        for (int i = 0; i < 10; i++) earlier.add("h" + i);
        Hawk.put("HAWK_KEY_SEARCH_HISTORY", earlier);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View flow = search.findViewById(R.id.flow);
        // Waits for six hot words from the server; the first is 车厘子.
        waitUntil(() -> views(flow, R.id.tv_tag).size() == 6);
        assertEquals("车厘子", text(flow, R.id.tv_tag));

        search.findViewById(R.id.tv_menu).performClick();
        // With nothing typed, tv_menu starts no search.
        assertNull(next(search));

        ((EditText) search.findViewById(R.id.et_search)).setText("牛排");
        // Typing shows the suggestion list in place of the hot words and history.
        RecyclerView suggestions = search.findViewById(R.id.rv_search_key);
        waitUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getChildCount() > 0);
        assertEquals(View.GONE, search.findViewById(R.id.layout_hot_and_history).getVisibility());
        assertEquals("澳洲谷饲牛排", text(suggestions, R.id.tv_key));
        // Tapping a suggestion opens results for that exact key.
        suggestions.getChildAt(0).findViewById(R.id.tv_key).performClick();
        assertEquals("澳洲谷饲牛排", next(search).getStringExtra("key"));

        // A hot word also opens results for its own text.
        views(flow, R.id.tv_tag).get(1).performClick();
        assertEquals("帝王蟹", next(search).getStringExtra("key"));

        // A fresh screen reads the history back from Hawk.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView history = again.findViewById(R.id.rv_history);
        // Past 10 entries the oldest go before a new one is added.
        assertEquals(11, history.getAdapter().getItemCount());
        // iv_delete empties both the list and the stored key.
        again.findViewById(R.id.iv_delete).performClick();
        assertEquals(0, history.getAdapter().getItemCount());
        assertNull(Hawk.get("HAWK_KEY_SEARCH_HISTORY"));
    }

    @Test
    public void keywordResultsSortByPriceAndTheCartLinksToCheckout() {
        login("13800138000");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("key", "鱼")).setup().get();
        // Two goods match 鱼, shown first in the default order.
        waitUntil(() -> names(result).size() == 2);
        assertEquals("[福建大黄鱼, 挪威三文鱼]", names(result).toString());
        // Price sort puts 挪威三文鱼 first; the wait covers the reload.
        result.findViewById(R.id.tv_price_sort).performClick();
        waitUntil(() -> names(result).get(0).equals("挪威三文鱼"));
        assertEquals("[挪威三文鱼, 福建大黄鱼]", names(result).toString());
        // The first "+" in the window adds one, and the cart badge shows it.
        views(result.getWindow().getDecorView(), R.id.iv_add).get(0).performClick();
        TextView badge = ReflectionHelpers.getField(result, "cartBadge");
        waitUntil(() -> "1".contentEquals(badge.getText()));

        // tv_go_buy opens MainActivity on page 3, the cart.
        result.findViewById(R.id.tv_go_buy).performClick();
        Intent cart = next(result);
        assertEquals(MainActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(3, cart.getIntExtra("page", 0));
    }

    @Test
    public void categoryResultsShowTheParentsTabsWithTheChildSelected() {
        login("13800138000");
        // Category 12 shows its parent's tabs, with 全部 first and 国产水果 at index 2 selected.
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra("CATEGORY", 12)).setup().get();
        TabLayout tabs = result.findViewById(R.id.tabLayout);
        waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("全部", tabs.getTabAt(0).getText().toString());
        assertEquals("国产水果", tabs.getTabAt(2).getText().toString());
        assertEquals(2, ((ViewPager) result.findViewById(R.id.viewPager)).getCurrentItem());
        // Each tab's list loads in its own fragment; 全部 holds 3 goods and the selected tab holds
        // 2.
        List<Fragment> pages = ReflectionHelpers.getField(result, "fragments");
        waitUntil(() -> count(pages.get(0)) == 3 && count(pages.get(2)) == 2);
        assertEquals("海南金钻凤梨", names(pages.get(0).getView()).get(0));
        assertEquals("[海南金钻凤梨, 赣南脐橙]", names(pages.get(2).getView()).toString());

        // The free-delivery tip counts the whole cart: 9.90 alone is short of it, 9.90 + 35.90 is not.
        views(pages.get(2).getView(), R.id.iv_add).get(0).performClick();
        waitUntil(() -> result.findViewById(R.id.layout_ad).isShown());
        // 29.10 short after 9.90 means a threshold of 39.00.
        assertEquals("再买¥29.10即可免运费", ((TextView) result.findViewById(R.id.tv_ad)).getText().toString());
        views(pages.get(2).getView(), R.id.iv_add).get(1).performClick();
        waitUntil(() -> !result.findViewById(R.id.layout_ad).isShown());

        // Started with neither key nor category, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(SearchResultActivity.class).setup().get().isFinishing());
    }

    @Test
    public void goodsDetailShowsItsTabsAndCountdownThenAddsToCartAndChecksOut() {
        login("13800138000");
        // detail() waits until the detail has loaded its tabs.
        GoodsDetailActivity detail = detail(2);
        TabLayout tabs = detail.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("海南金钻凤梨", text(detail.getWindow().getDecorView(), R.id.tv_name));
        assertEquals(View.VISIBLE, views(detail.getWindow().getDecorView(), R.id.layout_activity).get(0).getVisibility());
        String second = text(detail.getWindow().getDecorView(), R.id.tv_second);
        // A changed seconds field proves the countdown ticks; the day and hour fields then read 00
        // and 23.
        waitUntil(() -> !second.equals(text(detail.getWindow().getDecorView(), R.id.tv_second)));
        assertEquals("00 23", text(detail.getWindow().getDecorView(), R.id.tv_day) + " " + text(detail.getWindow().getDecorView(), R.id.tv_hour));

        TextView buy = detail.findViewById(R.id.tv_go_buy);
        assertEquals("加入购物车", buy.getText().toString());
        buy.performClick();
        // After adding, the same button turns into 结算 and the count shows 1.
        waitUntil(() -> "结算".contentEquals(buy.getText()));
        assertEquals("1", ((TextView) detail.findViewById(R.id.tv_cart_num)).getText().toString());
        assertEquals(1, CartManager.Companion.getInstance().getTotalCount());
        // Tapping 结算 opens the cart page, 3.
        buy.performClick();
        assertEquals(3, next(detail).getIntExtra("page", 0));

        tabs.getTabAt(2).select();
        // Tab 2 maps to pager page 1.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void goodsDetailFollowsShelfStockPresaleAndGift() {
        // Goods 10 and goods 8 each show their own label on a disabled button.
        assertButton(10, "商品已下架");
        assertButton(8, "补货中");
        Map<Integer, JSONObject> goods = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "goods");
        // A presale end one second in the past ends the presale of goods 5.
        goods.get(5).put("presaleEnd", System.currentTimeMillis() - 1000);
        assertButton(5, "预售结束");
        // Without a goodsId, the detail screen finishes at once.
        assertTrue(Robolectric.buildActivity(GoodsDetailActivity.class).setup().get().isFinishing());

        // Goods 7 carries a gift, shown with its name.
        View gift = detail(7).findViewById(R.id.layout_gift);
        assertEquals(View.VISIBLE, gift.getVisibility());
        assertEquals("土鸡蛋", text(gift, R.id.tv_gift_name));
    }

    @Test
    public void reviewsFilterByPicturesOnTheDetailAndTheReviewScreen() {
        GoodsDetailActivity detail = detail(1);
        ((TabLayout) detail.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // The review tab's page is found from its tv_pic filter view.
        View page = views(detail.getWindow().getDecorView(), R.id.tv_pic).get(0).getRootView();
        // Among the rv_comment lists, only the one whose parent also holds tv_pic is the filtered
        // review list.
        RecyclerView comments = (RecyclerView) views(page, R.id.rv_comment).stream()
                .filter(v -> ((View) v.getParent()).findViewById(R.id.tv_pic) != null).findFirst().get();
        waitUntil(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 2);
        // The count is checked again after a pause, so a late extra load would show.
        settle(300);
        assertEquals(2, comments.getAdapter().getItemCount());
        assertEquals("全部(2)", text(page, R.id.tv_all));
        // The picture filter keeps the one review with pictures.
        views(page, R.id.tv_pic).get(0).performClick();
        assertEquals(1, comments.getAdapter().getItemCount());

        // The review screen takes its goods and counts from a GoodsDetail extra.
        GoodsDetail goods = new GoodsDetail();
        goods.setGoodsId(1);
        goods.setCommentCount(2);
        goods.setPicCommentCount(1);
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("GOODS", goods)).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_comment);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        screen.findViewById(R.id.tv_pic).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        screen.findViewById(R.id.tv_all).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void favouriteFromTheDetailAsksToLogInThenTogglesOnTheServer() {
        // As a guest, the favourite button opens LoginActivity.
        GoodsDetailActivity guest = detail(2);
        guest.findViewById(R.id.iv_collect).performClick();
        assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());

        login("13800138000");
        GoodsDetailActivity detail = detail(2);
        ImageView collect = detail.findViewById(R.id.iv_collect);
        // The icon is compared by the resource it was made from.
        assertEquals(R.mipmap.ic_detail_un_collection, drawableRes(collect));
        collect.performClick();
        waitUntil(() -> drawableRes(collect) == R.mipmap.ic_detail_collectioned);
        // The server's favourite set now holds goods 2, and a new detail screen shows it saved.
        assertTrue(favourites().contains(2));
        assertEquals(R.mipmap.ic_detail_collectioned, drawableRes(detail(2).findViewById(R.id.iv_collect)));
        // A second tap removes it on the server.
        collect.performClick();
        waitUntil(() -> drawableRes(collect) == R.mipmap.ic_detail_un_collection);
        assertFalse(favourites().contains(2));
    }

    @Test
    public void collectionListsFavouritesAndFrequentGoodsAndAddsToCart() {
        login("13800138000");
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        RecyclerView list = collection.findViewById(R.id.rv_goods);
        // The collection first lists the two favourites.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("[挪威三文鱼, 智利车厘子]", names(list).toString());

        // Adding from the collection shows the count on that row once the list redraws.
        list.getChildAt(0).findViewById(R.id.iv_add).performClick();
        waitUntil(() -> CartManager.Companion.getInstance().getTotalCount() == 1);
        settle(200);
        assertEquals("1", text(list.getChildAt(0), R.id.tv_cart_num));

        TabLayout tabs = collection.findViewById(R.id.tabLayout);
        // Tab 1 fills the same list with frequent goods, which differ from the favourites.
        tabs.getTabAt(1).select();
        settle(100);
        List<String> frequent = names(list);
        assertFalse(frequent.isEmpty());
        assertFalse(frequent.equals(List.of("挪威三文鱼", "智利车厘子")));
        // tv_go_buy opens the cart page, 3.
        collection.findViewById(R.id.tv_go_buy).performClick();
        assertEquals(3, next(collection).getIntExtra("page", 0));
    }

    @Test
    public void categoryResultsSayWhenTheCategoriesFailToLoad() {
        JSONObject seed = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "seed");
        seed.put("categories", ""); // the server fails on /categories
        Robolectric.buildActivity(SearchResultActivity.class, new Intent().putExtra("CATEGORY", 12)).setup();
        // Passes once any toast is shown.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void goodsDetailCountdownStopsWithTheScreen() {
        ActivityController<GoodsDetailActivity> screen = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("goodsId", 2)).setup();
        waitUntil(() -> !views(screen.get().getWindow().getDecorView(), R.id.tv_second).isEmpty());
        TextView second = (TextView) views(screen.get().getWindow().getDecorView(), R.id.tv_second).get(0);
        waitUntil(() -> second.getText().length() > 0);
        // Stopping and destroying the screen must stop the countdown.
        screen.pause().stop().destroy();
        // A tick already under way may land during this settle, and the text read after it must
        // then stay the same across 2.2 seconds.
        settle(200);
        String shown = second.getText().toString();
        settle(2200);
        assertEquals(shown, second.getText().toString());
    }

    @Test
    public void reviewPagesComeOnceWhileTheUserScrollsAtTheBottom() {
        // 150 reviews of goods 1 make a full first page of 100 and a second page of 50.
        addReviews(1, 150);
        GoodsDetail goods = new GoodsDetail();
        goods.setGoodsId(1);
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("GOODS", goods)).setup().get();
        scrollToTheBottomTwice(screen.findViewById(R.id.rv_comment));
    }

    @Test
    public void reviewPagesOnTheDetailComeOnceAfterTheScreenResumes() {
        addReviews(1, 150);
        ActivityController<GoodsDetailActivity> screen = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("goodsId", 1)).setup();
        TabLayout tabs = screen.get().findViewById(R.id.tabLayout);
        waitUntil(() -> tabs.getTabCount() > 0);
        tabs.getTabAt(2).select();
        // After a pause and resume, the next page must still come only once.
        screen.pause().resume();
        scrollToTheBottomTwice((RecyclerView) views(screen.get().getWindow().getDecorView(), R.id.rv_comment).stream()
                .filter(v -> ((View) v.getParent()).findViewById(R.id.tv_pic) != null).findFirst().get());
    }

    // ---- helpers ----

    /** Copies of a review of the goods on the server, up to the given count. */
    private void addReviews(int goodsId, int count) {
        // Runs under the server's db lock, like the server's own changes.
        Object db = ReflectionHelpers.getField(server, "db");
        synchronized (db) {
            List<JSONObject> all = ReflectionHelpers.getField(db, "comments");
            List<JSONObject> own = new ArrayList<>();
            for (JSONObject c : all) if (c.getIntValue("goodsId") == goodsId) own.add(c);
            // Clones of the first own review are appended until count is reached: goods 1 has 2,
            // so 148 are added for 150. The goods needs at least one review, or get(0) throws.
            for (int i = own.size(); i < count; i++) all.add(own.get(0).clone());
        }
    }

    /** The first page (100) is in; the user reaches the bottom, moves up a little and down again. */
    private static void scrollToTheBottomTwice(RecyclerView list) {
        // Waits for the first page of 100.
        waitUntil(() -> list.getAdapter().getItemCount() == 100 && list.getChildCount() > 0);
        list.scrollBy(0, 1_000_000);
        // Moving up 10 and back reaches the bottom a second time while page two may still be
        // loading.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        waitUntil(() -> list.getAdapter().getItemCount() >= 150);
        // Gives a duplicate request time to land; a second copy of page two would make 200 rather
        // than 150.
        settle(500);
        assertEquals(150, list.getAdapter().getItemCount());
    }

    /**
     * Each checked state shows its label and disables the button.
     */
    private void assertButton(int goodsId, String label) {
        TextView buy = detail(goodsId).findViewById(R.id.tv_go_buy);
        assertEquals(label, buy.getText().toString());
        assertFalse(buy.isEnabled());
    }

    private static GoodsDetailActivity detail(int goodsId) {
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class,
                new Intent().putExtra("goodsId", goodsId)).setup().get();
        // Tabs appear only after the detail has loaded.
        waitUntil(() -> ((TabLayout) detail.findViewById(R.id.tabLayout)).getTabCount() > 0);
        settle(100);
        return detail;
    }

    private List<Integer> favourites() {
        // The server's tokens map links the session token to its user record, whose favs set is
        // copied out.
        Object user = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "tokens");
        Object me = ((Map<?, ?>) user).get(SessionManager.getInstance().getUser().getAccessToken());
        return new ArrayList<>(ReflectionHelpers.<java.util.Set<Integer>>getField(me, "favs"));
    }

    private static List<String> names(Activity activity) {
        return names(activity.getWindow().getDecorView());
    }

    private static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        // Only shown names count, so rows on hidden pages are left out; the order follows the view
        // tree.
        for (View v : views(root, R.id.tv_name)) if (v.isShown()) names.add(((TextView) v).getText().toString());
        return names;
    }

    private static int count(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // Zero until the adapter is set, so waits can poll it.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static Intent next(Activity activity) {
        // Takes the next started intent from Robolectric's queue, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        List<View> found = views(root, id);
        // An empty string when no view has the id.
        return found.isEmpty() ? "" : ((TextView) found.get(0)).getText().toString();
    }

    private static int drawableRes(ImageView image) {
        // The resource id the shadow recorded for the drawable.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
