/*
 * Runs the cart flows end to end against the test shop server: a user starts MainActivity, logs
 * in, adds goods through CartModel, opens the cart tab and works its rows, dialogs and swipe menu.
 * Each check reads places that must agree: the screen, CartManager's in-memory list, and the
 * server's own cart, read by reflection from its db under its lock. main must be built before
 * login, because login looks for a close button on main. The server answers on other threads, so
 * steps poll with waitUntil.
 */
package com.solleza.fresh.mall.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.hawk.Hawk;
import com.solleza.common.callback.ActionCallback;
import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.common.helper.CartManager;
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.goods.ui.activity.SearchResultActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import q.rorbin.badgeview.QBadgeView;

/** The cart jobs as the user runs them: add from a list, change quantities, select, clear and go to checkout. */
public class CartJobsTest extends AppTestSupport {
    /**
     * Phone number most tests log in with; the select test uses another number to get non-member
     * prices.
     */
    private static final String MEMBER = "13800138000";

    private MainActivity main;
    /**
     * Set by openCart; row() and the waits read it, so openCart must run first.
     */
    private RecyclerView rows;

    /**
     * After the base login it also loads the user's related info and waits for it, then taps
     * iv_close on main if it is shown, so the taps that follow reach the screen.
     */
    @Override
    protected void login(String phone) {
        super.login(phone);
        // A one-element array lets the lambda set the flag that the wait polls.
        boolean[] done = {false};
        new MallApi().getUserRelatedInfo(then(() -> done[0] = true));
        waitUntil(() -> done[0]);
        settle(300);
        View close = main.findViewById(R.id.iv_close);
        if (close != null && close.isShown()) close.performClick();
    }

    /**
     * Runs next on success; a failure throws AssertionError carrying the server's message.
     */
    private static ActionCallback then(Runnable next) {
        return new ActionCallback() {
            @Override public void onSuccess() { next.run(); }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        };
    }

    /** The app is started, the user logs in and taps "+" on these goods somewhere. */
    private void startWithCart(String phone, int... goodsIds) {
        Hawk.put("HAWK_KEY_TODAY_RECOMMEND_TIME_RECORD", System.currentTimeMillis()); // today's popup seen
        // MainActivity is built before login because the overridden login uses main.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login(phone);
        // Each id is one "+" tap: repeated ids such as 1, 1, 2 raise goods 1 to 2 and give two
        // cart lines, not three.
        for (int id : goodsIds) {
            Cart[] got = {null};
            new CartModel().addCartItem(id, new ModelCallback<Cart>() {
                @Override public void onSuccess(Cart cart) { got[0] = cart; }
                @Override public void onFailure(String message) { throw new AssertionError(message); }
            });
            // Each add waits for its reply before the next one starts.
            waitUntil(() -> got[0] != null);
        }
    }

    private void openCart(int lines) {
        // Tapping layout_4 shows the cart tab, whose list is rv_cart.
        main.findViewById(R.id.layout_4).performClick();
        rows = main.findViewById(R.id.rv_cart);
        // Done when CartManager holds the expected number of lines and the last row is bound, so
        // every row can be read at once.
        waitUntil(() -> CartManager.Companion.getInstance().getCartList().size() == lines && rows.findViewHolderForAdapterPosition(lines - 1) != null);
    }

    /** The row showing cart line i (a row being removed may still be a child of the list). */
    private View row(int i) {
        // Waits because a list that just changed may not have bound position i yet; the itemView
        // is the whole row.
        waitUntil(() -> rows.findViewHolderForAdapterPosition(i) != null);
        return rows.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private JSONObject goods(int id) {
        // The server's goods records by id, reached through its private db; changing one, such as
        // a lower stock, changes what the server answers next.
        Map<Integer, JSONObject> goods = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "goods");
        return goods.get(id);
    }

    private List<Integer> serverCart() {
        List<Integer> ids = new ArrayList<>();
        Object db = ReflectionHelpers.getField(server, "db");
        synchronized (db) { // the server changes it on its own threads, under this lock
            List<?> users = ReflectionHelpers.getField(db, "users");
            // Only the first user in the server's list is read, giving the goods ids of its cart
            // lines in order.
            List<JSONObject> cart = ReflectionHelpers.getField(users.get(0), "cart");
            for (JSONObject line : cart) ids.add(line.getIntValue("goodsId"));
        }
        return ids;
    }

    /** A DialogPlus lives in the activity's decor view: the shown view with exactly this text. */
    static View find(View v, String text) {
        // Only a shown view with the text is returned, and hidden copies are passed over; the
        // search is depth-first and gives null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private void tap(String text) {
        View v = find(main.getWindow().getDecorView(), text);
        // Failing here names the missing text instead of failing later on a null.
        if (v == null) throw new AssertionError("no \"" + text + "\" shown");
        v.performClick();
    }

    private static SwipeMenuView menu(View v) {
        // A SwipeMenuView with no children is passed over, so the one found holds menu buttons;
        // child 0 is the button the swipe test taps to delete.
        if (v instanceof SwipeMenuView && ((ViewGroup) v).getChildCount() > 0) return (SwipeMenuView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            SwipeMenuView t = menu(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    // J20: "+" on a list asks a guest to log in; then it counts, stops at the stock, and "−" at 1 removes.
    @Test
    public void addFromAListAsksToLogInStopsAtStockAndMinusAtOneRemoves() {
        // Built as a guest, with no login yet.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stock 1 makes the second "+" below exceed the stock.
        goods(1).put("stock", 1);
        SearchResultActivity list = Robolectric.buildActivity(SearchResultActivity.class, new Intent().putExtra("key", "车厘子")).setup().get();
        RecyclerView results = list.findViewById(R.id.recyclerView);
        waitUntil(() -> results.getChildCount() > 0);
        // As a guest, "+" opens LoginActivity instead of adding.
        results.getChildAt(0).findViewById(R.id.iv_add).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class, new Intent().putExtra("goodsId", 1)).setup().get();
        // The buy button gets its listener only after the detail has loaded.
        waitUntil(() -> detail.findViewById(R.id.tv_go_buy).hasOnClickListeners());
        detail.findViewById(R.id.tv_go_buy).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        // Once logged in, the same row's "+" adds one.
        login("13800138000");
        results.getChildAt(0).findViewById(R.id.iv_add).performClick();
        waitUntil(() -> "1".contentEquals(((TextView) results.getChildAt(0).findViewById(R.id.tv_cart_num)).getText()));
        // The cart badge on main follows the count.
        assertEquals("1", ((QBadgeView) ReflectionHelpers.getField(main, "cartBadge")).getText().toString());
        results.getChildAt(0).findViewById(R.id.iv_add).performClick();
        // The second tap would make 2 against a stock of 1, so only a toast shows and the count
        // stays 1.
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        assertEquals(1, CartManager.Companion.getInstance().getGoodsCount(1));

        // On a list, "−" at 1 removes the goods without asking, hides the minus button and empties
        // the server cart.
        results.getChildAt(0).findViewById(R.id.iv_minus).performClick();
        waitUntil(() -> results.getChildAt(0).findViewById(R.id.iv_minus).getVisibility() == View.INVISIBLE);
        assertEquals(0, CartManager.Companion.getInstance().getGoodsCount(1));
        assertTrue(serverCart().isEmpty());
    }

    // J21: in the cart "+" stops at the stock, "−" lowers the count and at 1 asks first, a swipe deletes.
    @Test
    public void cartQuantityStopsAtStockAsksBeforeRemovingAndSwipeDeletes() {
        // Goods 1 twice and goods 2 once give two lines, with goods 1 at count 2.
        startWithCart(MEMBER, 1, 1, 2);
        // Stock is lowered after adding, so the count of 2 already equals it and "+" is refused.
        goods(1).put("stock", 2);
        openCart(2);
        assertEquals("2", ((TextView) row(0).findViewById(R.id.tv_cart_num)).getText().toString());
        row(0).findViewById(R.id.iv_add).performClick();
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.iv_minus).performClick();
        waitUntil(() -> CartManager.Companion.getInstance().getGoodsCount(1) == 1);
        // One goods 1 plus goods 2 make 69.80; goods 2 alone is 9.90 (seen below), so goods 1
        // costs 59.90.
        assertEquals("合计 69.80", text(R.id.tv_selected_price));
        // At 1, "−" opens a confirm dialog; tapping the question only proves it is shown, and "确定"
        // confirms.
        row(0).findViewById(R.id.iv_minus).performClick();
        tap("确定将该商品移除购物车?");
        tap("确定");
        waitUntil(() -> serverCart().size() == 1 && CartManager.Companion.getInstance().getGoodsCount(1) == 0);
        // Only goods 2 is left: 9.90.
        assertEquals("合计 9.90", text(R.id.tv_selected_price));

        // Goods 2 is now row 0, and its row view is the swipe layout.
        SwipeMenuLayout swiped = (SwipeMenuLayout) row(0);
        swiped.smoothOpenRightMenu(0);
        // computeScroll drives the scroller by hand until the menu counts as open.
        waitUntil(() -> { swiped.computeScroll(); return swiped.isMenuOpen(); });
        menu(swiped).getChildAt(0).performClick();
        waitUntil(() -> main.findViewById(R.id.tv_empty_cart).isShown());
        assertTrue(serverCart().isEmpty());
        assertTrue(CartManager.Companion.getInstance().getCartList().isEmpty());
        // The cart saved in Hawk is emptied too.
        assertTrue(((List<?>) Hawk.get("HAWK_KEY_CART_LIST")).isEmpty());
    }

    // J22: rows toggle, also after the cart tab reloads, select all toggles, the total follows (a
    // non-member pays the full price of goods with a members' price), nothing selected disables
    // checkout, clear asks first.
    @Test
    public void selectTotalAndClearAfterAsking() {
        // A non-member number; with all three goods selected the total is 109.70 and checkout
        // counts 3.
        startWithCart("13900139000", 1, 2, 3);
        openCart(3);
        assertEquals("合计 109.70", text(R.id.tv_selected_price));
        assertEquals("去结算(3)", text(R.id.tv_cart_operate));
        // Leaving for layout_1 and coming back reloads the cart, and row toggles must still work
        // after that.
        main.findViewById(R.id.layout_1).performClick();
        main.findViewById(R.id.layout_4).performClick();
        settle(1000);
        row(0).findViewById(R.id.root).performClick();
        // With rows 0 and 2 off, only goods 2 remains: 9.90.
        row(2).findViewById(R.id.root).performClick();
        assertEquals("合计 9.90", text(R.id.tv_selected_price));
        waitUntil(() -> main.findViewById(R.id.layout_ad).isShown());
        // The tip shows the shortfall: 9.90 selected and 29.10 more means a free-delivery
        // threshold of 39.00.
        assertEquals("再买¥29.10即可免运费", text(R.id.tv_ad));
        // tv_selected_num acts as select-all: when not all rows are selected it selects all
        // (109.70), and the next tap clears all (0.00).
        main.findViewById(R.id.tv_selected_num).performClick();
        assertEquals("合计 109.70", text(R.id.tv_selected_price));
        main.findViewById(R.id.tv_selected_num).performClick();
        assertEquals("合计 0.00", text(R.id.tv_selected_price));
        // With nothing selected, checkout is disabled.
        assertFalse(main.findViewById(R.id.tv_cart_operate).isEnabled());

        main.findViewById(R.id.tv_clear).performClick();
        // Clearing asks first; only "确定" clears, after which the toast, the server and the empty
        // view agree.
        tap("确定清空购物车?");
        tap("确定");
        waitUntil(() -> "购物车已清空".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverCart().isEmpty());
        assertTrue(main.findViewById(R.id.tv_empty_cart).isShown());
    }

    // J22 rules: an off-shelf row cannot be selected; presale and normal goods are checked out apart.
    @Test
    public void offShelfRowsStayUnselectedAndPresaleIsCheckedOutApart() {
        startWithCart(MEMBER, 1, 5, 2);
        // Status 2 on goods 2, set after adding, marks it off the shelf when the cart loads.
        goods(2).put("status", 2);
        openCart(3);
        // Row 2 (goods 2) hides its select mark, and tapping it changes nothing: the total stays
        // that of goods 1 and 5.
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.iv_select).getVisibility());
        row(2).findViewById(R.id.root).performClick();
        assertEquals("合计 458.90", text(R.id.tv_selected_price));

        // Goods 5 is presale and goods 1 is normal, so checkout asks which to settle; choosing
        // presale sends only goods 5.
        main.findViewById(R.id.tv_cart_operate).performClick();
        tap("预购商品和现购商品不能一起结算");
        tap("结算预购商品");
        List<Cart> presale = (List<Cart>) shadowOf(main).getNextStartedActivity().getSerializableExtra("KEY_CART_GOODS");
        assertEquals(1, presale.size());
        assertEquals(5, presale.get(0).getGoodsId());
    }

    // J23: checkout hands the selected goods to the order screen.
    @Test
    public void checkoutOpensTheOrderWithTheSelectedGoods() {
        startWithCart(MEMBER, 1, 1, 2);
        openCart(2);
        // Tapping row 1 unselects goods 2, leaving goods 1 at count 2.
        row(1).findViewById(R.id.root).performClick();
        main.findViewById(R.id.tv_cart_operate).performClick();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), order.getComponent().getClassName());
        // The intent says only normal goods were chosen.
        assertEquals("CART_SELECT_ONLY_NORMAL", order.getStringExtra("KEY_SELECT_TYPE"));
        // The order screen is started from the same intent the cart sent.
        ConfirmOrderActivity confirm = Robolectric.buildActivity(ConfirmOrderActivity.class, order).setup().get();
        assertEquals("共2件商品", ((TextView) confirm.findViewById(R.id.tv_item_number)).getText().toString());
        // Its total is 2 × 59.90 = 119.80.
        waitUntil(() -> "119.80".contentEquals(((TextView) confirm.findViewById(R.id.tv_heji)).getText()));
    }
}
