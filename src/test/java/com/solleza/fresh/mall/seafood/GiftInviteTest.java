/*
 * Redeems gift codes, checks out their goods, lists gift records, and checks the invite screen's
 * picture sizes, tabs and WeChat sharing. Each test logs in through JobSupport and builds
 * activities with Robolectric. Started screens are not launched by the framework: a test reads the
 * next started Intent from the shadow activity and builds the target activity from it. Server
 * answers arrive asynchronously, so every check of loaded data waits with waitUntil. One test
 * reaches into the fake server's data by reflection to change a user's gift list before the
 * records screen loads it.
 */
package com.solleza.fresh.mall.seafood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.baen.Gift;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.ExchangeListActivity;
import com.solleza.fresh.mall.main.ui.activity.GiftExchangeActivity;
import com.solleza.fresh.mall.main.ui.activity.InviteActivity;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GiftInviteTest extends JobSupport {

    /** J52: a code is redeemed, its goods checked out with no payment, and the records show it used. */
    @Test
    public void redeemGiftCodeAndCheckOut() {
        login("13800138000");
        Activity a = Robolectric.buildActivity(GiftExchangeActivity.class).setup().get();
        // Committing with an empty code field must fail locally, so the toast is readable at once
        // without waiting.
        a.findViewById(R.id.iv_commit).performClick();
        assertEquals("请正确输入兑换码!", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_code)).setText("GIFT8888");
        a.findViewById(R.id.iv_commit).performClick();
        View root = a.getWindow().getDecorView();
        // The redemption answer is asynchronous, and the button that leads to checkout only exists
        // once it arrives, so the lookup is repeated until it is found.
        waitUntil(() -> root.findViewById(R.id.iv_to_list) != null);
        root.findViewById(R.id.iv_to_list).performClick();
        // The checkout Intent is taken from the shadow's started-activity queue, which consumes
        // it, and is then used to build ConfirmOrderActivity by hand.
        Intent checkout = shadowOf(a).getNextStartedActivity();
        // The steak is no presale goods.
        assertFalse(((List<Cart>) checkout.getSerializableExtra("KEY_CART_GOODS")).get(0).getPresale());
        Activity c = Robolectric.buildActivity(ConfirmOrderActivity.class, checkout).setup().get();
        // The checkout is ready only when both the address name and the total are filled in; a
        // total of 0.00 shows that gift goods cost nothing.
        waitUntil(() -> "张三".equals(text(c, R.id.tv_name)) && "0.00".equals(text(c, R.id.tv_heji)));
        c.findViewById(R.id.tv_commit).performClick();
        waitUntil(() -> withText(c.getWindow().getDecorView(), "已经成功下单购买礼券商品") != null);
        // Logging in again reloads the user-related info, so the balance read next is the server's
        // value after checkout.
        login("13800138000");
        assertEquals("50000", SessionManager.getInstance().getUserRelatedInfo().getBalance());

        a.findViewById(R.id.tv_action).performClick();
        // The records screen is built from the Intent that the tv_action click started.
        Activity list = Robolectric.buildActivity(ExchangeListActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitUntil(() -> withText(row(list.getWindow().getDecorView(), 0), "已使用") != null);
        // The used record's action area must be gone, so it cannot be redeemed a second time.
        assertEquals(View.GONE, row(list.getWindow().getDecorView(), 0).findViewById(R.id.layout_action).getVisibility());
    }

    /** A usable gift in the records opens the checkout with its goods; other users' and unknown codes are refused. */
    @Test
    public void usableGiftOpensCheckoutAndBadCodesAreRefused() {
        login("13900139000");
        // Looking up GIFT2024 as this user is what the test relies on to put the gift in this
        // user's records, which the list shows as row 0.
        this.<Gift>fetch(cb -> new MallApi().getGiftByCode("GIFT2024", cb));
        Activity list = Robolectric.buildActivity(ExchangeListActivity.class).setup().get();
        row(list.getWindow().getDecorView(), 0).findViewById(R.id.layout_action).performClick();
        Intent checkout = shadowOf(list).getNextStartedActivity();
        assertEquals("GIFT2024", checkout.getStringExtra("KEY_GIFT_NO"));
        // The record's Intent carries the code and the cart goods; goods id 5 belongs to this
        // gift.
        assertEquals(5, ((List<Cart>) checkout.getSerializableExtra("KEY_CART_GOODS")).get(0).getGoodsId());

        login("13800138000");
        Activity a = Robolectric.buildActivity(GiftExchangeActivity.class).setup().get();
        // Each pair holds a code to enter and the toast expected for it; a code already held by
        // another account and an unknown code are both refused.
        String[][] refused = {{"GIFT2024", "该礼品码已被使用"}, {"NOPE", "礼品码无效"}};
        for (String[] r : refused) {
            ((EditText) a.findViewById(R.id.et_code)).setText(r[0]);
            a.findViewById(R.id.iv_commit).performClick();
            // r is a fresh variable in each iteration, so the lambda can capture it; the wait
            // covers the asynchronous server answer.
            waitUntil(() -> r[1].equals(ShadowToast.getTextOfLatestToast()));
            // A refused code stays in the field and is not cleared.
            assertEquals(r[0], ((EditText) a.findViewById(R.id.et_code)).getText().toString());
        }
    }

    /** Scrolled down past used gifts, a usable gift's row keeps its action area. */
    @Test
    public void usableGiftBelowUsedOnesKeepsItsAction() {
        login("13900139000");
        this.<Gift>fetch(cb -> new MallApi().getGiftByCode("GIFT2024", cb));
        // The fake server's db keeps a map from access token to user, and that user's gifts list
        // is changed in place before the records screen asks for it.
        Object user = ReflectionHelpers.<Map<String, Object>>getField(ReflectionHelpers.getField(server, "db"), "tokens")
                .get(SessionManager.getInstance().getUser().getAccessToken());
        List<JSONObject> gifts = ReflectionHelpers.getField(user, "gifts");
        while (gifts.size() < 20) {
            // A round trip through JSON text gives an independent copy, so marking it used leaves
            // the original usable gift untouched.
            JSONObject used = JSON.parseObject(gifts.get(0).toJSONString());
            used.put("used", true);
            // Copies go in at the front until there are 20; with one usable gift at the start, 19
            // used copies sit above it, so it ends at adapter position 19.
            gifts.add(0, used);
        }
        Activity list = Robolectric.buildActivity(ExchangeListActivity.class).setup().get();
        View page = list.getWindow().getDecorView();
        // row waits until the list has loaded and laid out, so scrolling starts on a filled list.
        row(page, 0);
        RecyclerView records = page.findViewById(R.id.recyclerView);
        // Scrolls by 100 px at a time, at most 100 times, until position 19 has a bound view
        // holder.
        for (int i = 0; i < 100 && records.findViewHolderForAdapterPosition(19) == null; i++) records.scrollBy(0, 100);
        View usable = records.findViewHolderForAdapterPosition(19).itemView;
        // Rows are recycled while scrolling, so this row may reuse a view whose action area a used
        // row had hidden; its binding must show the area again.
        assertEquals(View.VISIBLE, usable.findViewById(R.id.layout_action).getVisibility());
    }

    /** J53: on the 320 px wide screen the 750×320 poster and the 360×240 background shrink to its width. */
    @Test
    public void invitePicturesFitScreenWidth() {
        login("13800138000");
        Activity a = Robolectric.buildActivity(InviteActivity.class).setup().get();
        View poster = a.findViewById(R.id.iv_bg), top = a.findViewById(R.id.iv_bg_1);
        // Layout params heights are negative (MATCH_PARENT or WRAP_CONTENT) until the screen sets
        // a pixel height, so the wait lasts until both pictures have been sized.
        waitUntil(() -> poster.getLayoutParams().height >= 0 && top.getLayoutParams().height >= 0);
        // Height is width × picture height ÷ picture width, rounded down: 320 × 320 ÷ 750 = 136.5,
        // giving 136.
        assertEquals(136, poster.getLayoutParams().height);
        // 320 × 240 ÷ 360 = 213.3, giving 213.
        assertEquals(213, top.getLayoutParams().height);
    }

    /** J53: the server's invite data fills the rank, my-invites and rules tabs; inviting needs WeChat, then shares. */
    @Test
    public void inviteFriends() {
        login("13800138000");
        ShareSDK.setAuthorisedUser("wx1", "t1", "小鲜", "");
        // Removing the account clears the stored WeChat user, so the final wait on user id wx1 can
        // only pass once the invite share has stored it again.
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
        Activity a = Robolectric.buildActivity(InviteActivity.class).setup().get();
        waitUntil(() -> ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter() != null);
        // The adapter is set before its pages have loaded their lists, so a short settle gives the
        // fragments time to be created.
        settle(100);
        View rank = page(a, 0);
        assertEquals("小鲜", text(row(rank, 0, R.id.rv_rank), R.id.tv_nickname));
        assertEquals("2", text(row(rank, 0, R.id.rv_rank), R.id.tv_success_count));
        assertEquals("阿海", text(row(rank, 1, R.id.rv_rank), R.id.tv_nickname));
        // After the button2 click the rank is expected to change, so the top row's success count
        // reads 1.
        rank.findViewById(R.id.button2).performClick();
        assertEquals("1", text(row(rank, 0, R.id.rv_rank), R.id.tv_success_count));
        // Row 2 of the my-invites list shows the invitee's phone with the middle digits masked.
        assertEquals("186****0003", text(row(page(a, 1), 2, R.id.rv_invite), R.id.tv_invitee));
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());

        a.findViewById(R.id.tv_invite).performClick();
        // No package for WeChat is installed yet, so the invite is refused with a toast and
        // nothing is shared.
        assertEquals("未安装微信,无法邀请好友", ShadowToast.getTextOfLatestToast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Registering a package named com.tencent.mm with the shadow package manager makes the
        // app's installed check pass on the next click.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        a.findViewById(R.id.tv_invite).performClick();
        waitUntil(() -> "wx1".equals(ShareSDK.getPlatform(Wechat.NAME).getDb().getUserId()));
    }
}
