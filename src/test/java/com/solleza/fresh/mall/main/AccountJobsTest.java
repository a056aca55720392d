/*
 * Drives the shop app's account screens under Robolectric against the test server inherited from
 * AppTestSupport. It covers phone and WeChat login, phone binding, registration and password
 * recovery, logout and the terms page. Each test builds an activity, fills its EditText fields
 * with type(), clicks views and then waits with waitUntil for a toast, a finishing activity or a
 * server record such as the SMS code from server.lastSmsCode. A screen reached by a click is
 * rebuilt from the intent that started() takes from the starting activity's queue, so a flow
 * passes from one activity to the next only through that helper. logIn and addToCart reach the
 * same state through MallApi and CartModel without any screen, and call() and user() read the
 * server's side of a result.
 */
package com.solleza.fresh.mall.main;

import static com.solleza.fresh.mall.main.LaunchJobsTest.dialogView;
import static com.solleza.fresh.mall.main.LaunchJobsTest.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.jiguang.analytics.android.api.LoginEvent;
import cn.sharesdk.framework.ShareSDK;
import com.orhanobut.hawk.Hawk;
import com.solleza.common.callback.ActionCallback;
import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Cart;
import com.solleza.fresh.mall.cart.CartModel;
import com.solleza.fresh.mall.common.helper.CartManager;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity;
import com.solleza.fresh.mall.main.ui.activity.AboutActivity;
import com.solleza.fresh.mall.main.ui.activity.BindPhoneActivity;
import com.solleza.fresh.mall.main.ui.activity.LoginActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.activity.ProtocolActivity;
import com.solleza.fresh.mall.main.ui.activity.RegisterOrFindActivity;
import com.solleza.fresh.mall.main.ui.activity.SettingActivity;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestSupport {
    /**
     * A callback that drops both outcomes, for calls whose result a test reads afterwards from the
     * session or the server rather than from the callback.
     */
    private static final ActionCallback IGNORE = new ActionCallback() {
        @Override public void onSuccess() { }
        @Override public void onFailure(String message) { }
    };
    /**
     * The Robolectric application, used as the Context for intents and MallApi calls and as the
     * source of the shadowed package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** J03: the cart tab sends a guest to log in; code, countdown, login, then the new-user gift leads to the coupons. */
    @Test
    public void phoneLoginWithCountdownAndNewUserGift() {
        // Marking the popup as seen keeps it off the main screen, so it is not among the overlays
        // when dialogView later looks for the gift dialog.
        Hawk.put("HAWK_KEY_TODAY_RECOMMEND_TIME_RECORD", System.currentTimeMillis()); // today's popup seen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // layout_4 is the cart tab; with nobody logged in the click starts LoginActivity, and
        // started() picks up that intent to build the login screen.
        main.findViewById(R.id.layout_4).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main, LoginActivity.class)).setup().get();
        type(login, R.id.et_phone, "13712345678");
        TextView send = login.findViewById(R.id.tv_get_sms_code);
        send.performClick();
        // The toast shows that the code request was served; before it, server.lastSmsCode may
        // still hold nothing for this phone.
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isEnabled());
        // The send view stays disabled during the countdown; the pattern accepts any label from 50
        // to 59 seconds, so it proves a running countdown without pinning one exact second.
        waitUntil(() -> send.getText().toString().matches("5\\d秒后重发"));
        // The code is read back from the server, so it is the same one that was issued to this
        // phone.
        type(login, R.id.et_code, server.lastSmsCode("13712345678"));
        login.findViewById(R.id.tv_login).performClick();
        // A successful login finishes LoginActivity, and the session and the JAnalytics login
        // event are checked only after that.
        waitUntil(login::isFinishing);
        assertEquals("13712345678", SessionManager.getInstance().getUser().getPhone());
        assertTrue(JAnalyticsInterface.EVENTS.stream().anyMatch(e -> e instanceof LoginEvent));
        // The gift dialog is an overlay on the main screen; tapping its picture must start
        // CouponActivity.
        dialogView(main, R.id.iv_ad).performClick();
        assertNotNull(started(main, CouponActivity.class));
    }

    /** Login checks: a phone not of 11 characters, an empty code, a wrong code; WeChat missing on the device. */
    @Test
    public void loginChecks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A ten-character phone is rejected before any request is made, so the server holds no
        // code for that number.
        type(login, R.id.et_phone, "1371234567");
        login.findViewById(R.id.tv_get_sms_code).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastSmsCode("1371234567"));
        // A valid phone with the code box still empty fails with the combined phone-and-code
        // message.
        type(login, R.id.et_phone, "13712345678");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("请输入正确的手机号码和验证码", ShadowToast.getTextOfLatestToast());
        // A well-formed but wrong code does reach the server, so its toast is awaited rather than
        // read at once, and the session stays logged out.
        type(login, R.id.et_code, "000000");
        login.findViewById(R.id.tv_login).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // No WeChat package is installed in this test, so the WeChat button only shows a toast.
        login.findViewById(R.id.tv_wechat_login).performClick();
        assertEquals("未安装微信,无法使用微信登录", ShadowToast.getTextOfLatestToast());
    }

    /** J04: a first WeChat sign-in asks for a phone in the bind dialog; the next one logs straight in. */
    @Test
    public void wechatLoginBindsAPhoneThenLogsStraightIn() {
        // Installing a package under WeChat's package name makes the login screen treat WeChat as
        // present on the device.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // ShareSDK returns the user wx-1 on authorisation; the server has no phone for that user
        // yet, so the bind dialog opens.
        ShareSDK.setAuthorisedUser("wx-1", "wx-token", "微信用户", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_wechat_login).performClick();
        // The bind dialog appears only after the third-party login answers, hence the wait for its
        // bind button.
        waitUntil(() -> dialogView(login, R.id.tv_bind) != null);
        ((EditText) dialogView(login, R.id.et_phone)).setText("13712340000");
        dialogView(login, R.id.tv_send_message).performClick();
        // Waiting on the server's record rather than a toast confirms that the dialog's send
        // request reached the server.
        waitUntil(() -> server.lastSmsCode("13712340000") != null);
        ((EditText) dialogView(login, R.id.et_code)).setText(server.lastSmsCode("13712340000"));
        dialogView(login, R.id.tv_bind).performClick();
        waitUntil(login::isFinishing);
        assertEquals("13712340000", SessionManager.getInstance().getUser().getPhone());

        // Clearing only the local session leaves the server's link between wx-1 and the bound
        // phone, so the second WeChat login finishes without the dialog.
        SessionManager.getInstance().clearSession();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.tv_wechat_login).performClick();
        waitUntil(again::isFinishing);
        assertEquals("13712340000", SessionManager.getInstance().getUser().getPhone());
        assertNull(dialogView(again, R.id.tv_bind));
    }

    /** A WeChat sign-in the device refuses closes the loading dialog, so the login screen can be used again. */
    @Test
    public void refusedWechatSignInClosesTheLoading() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_wechat_login).performClick();
        // The click shows a loading dialog at once; after settle(200) the failed sign-in must have
        // dismissed it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle(200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J05: a token the server no longer knows (code 5000) logs the user out, empties the cart and opens the login screen. */
    @Test
    public void expiredTokenLogsOutToTheLoginScreen() throws Exception {
        // Logging in and filling the cart through the API means the app holds a token and one cart
        // row before the main screen is built.
        logIn("13800138000");
        addToCart(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logging out from outside the app ends the token on the server while the app still holds
        // it, so the app's next authorised request gets the 5000 answer.
        call("/user/logout", SessionManager.getInstance().getUser().getAccessToken());
        // The cart tab click is what has to notice the dead token: it lands on LoginActivity, and
        // afterwards both the session and the cart are empty.
        main.findViewById(R.id.layout_4).performClick();
        assertNotNull(started(main, LoginActivity.class));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertTrue(CartManager.Companion.getInstance().getCartList().isEmpty());
    }

    /** J06: MainActivity sends a user without a phone to BindPhoneActivity, which binds one. */
    @Test
    public void userWithoutPhoneBindsOne() throws Exception {
        // A third-party login that supplies no phone gives a logged-in user without one, which is
        // the state in which MainActivity starts BindPhoneActivity.
        new MallApi().loginByThirdParty(app, "wx-2", "wx-token", "微信用户", "", "", "", IGNORE);
        waitUntil(() -> SessionManager.getInstance().isLoggedIn());
        // The token is kept so the profile can be read straight from the server after binding,
        // independently of the app.
        String token = SessionManager.getInstance().getUser().getAccessToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class, started(main, BindPhoneActivity.class)).setup().get();
        type(bind, R.id.et_phone, "13712349999");
        bind.findViewById(R.id.tv_get_sms_code).performClick();
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(bind, R.id.et_code, server.lastSmsCode("13712349999"));
        bind.findViewById(R.id.tv_bind).performClick();
        waitUntil(bind::isFinishing);
        assertEquals("成功绑定手机", ShadowToast.getTextOfLatestToast());
        // The profile is matched as raw JSON text, so the check depends on the server writing the
        // pair with no spaces.
        assertTrue(call("/user/profile", token).contains("\"phone\":\"13712349999\""));
    }

    /** Bind checks: a short phone, an empty code, a phone that belongs to another account. */
    @Test
    public void bindPhoneChecks() {
        // The logged-in account is not 13800138000; the later bind attempt expects the server to
        // hold that number for another account already.
        logIn("13900139000");
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        type(bind, R.id.et_phone, "1380013800");
        bind.findViewById(R.id.tv_get_sms_code).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.et_phone, "13800138000");
        bind.findViewById(R.id.tv_bind).performClick();
        assertEquals("请输入正确的手机号码和验证码", ShadowToast.getTextOfLatestToast());
        // This time the code request succeeds; only the bind step is refused, and the screen stays
        // open.
        bind.findViewById(R.id.tv_get_sms_code).performClick();
        waitUntil(() -> server.lastSmsCode("13800138000") != null);
        type(bind, R.id.et_code, server.lastSmsCode("13800138000"));
        bind.findViewById(R.id.tv_bind).performClick();
        waitUntil(() -> "该手机号已绑定其他账号".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(bind.isFinishing());
    }

    /** J07: register (uiType 0) with a recommender, then find password (uiType 1) sets a new one. */
    @Test
    public void registerThenFindPassword() throws Exception {
        // uiType 0 opens the form in register mode.
        RegisterOrFindActivity reg = registerScreen(0);
        fillRegister(reg, "13755556666", "abc123");
        // The recommender is an existing account's phone, and the server records the newcomer
        // under invitee in masked form.
        type(reg, R.id.et_recommend, "13800138000");
        reg.findViewById(R.id.tv_ui_action).performClick();
        waitUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        // field() reads the server's stored user by reflection, so the password is checked exactly
        // as the server keeps it.
        assertEquals("abc123", field(user("13755556666"), "password"));
        // The masked invitee keeps the first three and last four digits, so 13755556666 becomes
        // 137****6666; the seed object is searched as text.
        assertTrue(field(field(server, "db"), "seed").toString().contains("\"invitee\":\"137****6666\""));

        // uiType 1 reuses the same activity for password recovery, with a different title and no
        // recommender row.
        RegisterOrFindActivity find = registerScreen(1);
        assertEquals("找回密码", ((TextView) find.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, find.findViewById(R.id.layout_recommend).getVisibility());
        // Same phone, new password: the stored password must change from abc123 to new456.
        fillRegister(find, "13755556666", "new456");
        find.findViewById(R.id.tv_ui_action).performClick();
        waitUntil(() -> "密码设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new456", field(user("13755556666"), "password"));
    }

    /** Register checks: empty phone, length for the area (+1: 10, +86: 11), digits only; empty password and code. */
    @Test
    public void registerChecks() {
        RegisterOrFindActivity reg = registerScreen(0);
        View send = reg.findViewById(R.id.tv_send_message), action = reg.findViewById(R.id.tv_ui_action);
        // An empty phone is rejected first, before any length check.
        send.performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // In the starting area, 11 digits count as a bad format, since the rule above gives that
        // area 10.
        type(reg, R.id.et_phone, "13755556666");
        send.performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        // One tap switches the area to +86, where 11 characters pass the length check, so the
        // letter in 1375555666a is what gets reported.
        reg.findViewById(R.id.tv_area).performClick();
        type(reg, R.id.et_phone, "1375555666a");
        send.performClick();
        assertEquals("手机号码只能是数字", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_phone, "13755556666");
        // The action button checks the password first and then the code; neither check sends an
        // SMS, so no code exists for the phone.
        action.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.et_password, "abc123");
        action.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastSmsCode("13755556666"));
    }

    /** J08: logging out in Settings clears the session and the cart, ends the server session and goes back to the main screen. */
    @Test
    public void logoutFromSettings() throws Exception {
        logIn("13800138000");
        addToCart(1);
        // The token is saved before logout so it can be sent straight to /user/summary afterwards,
        // showing that the server dropped it as well.
        String token = SessionManager.getInstance().getUser().getAccessToken();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tv_logout).performClick();
        waitUntil(settings::isFinishing);
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        // Settings itself starts MainActivity as it finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertTrue(CartManager.Companion.getInstance().getCartList().isEmpty());
        assertTrue(call("/user/summary", token).contains("\"code\":5000"));
    }

    /** J09: the terms from the login screen and from About show the protocol page. */
    @Test
    public void termsFromLoginAndAbout() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_rule).performClick();
        ProtocolActivity terms = Robolectric.buildActivity(ProtocolActivity.class, started(login, ProtocolActivity.class)).setup().get();
        // The protocol page is loaded from the bundled asset rather than over the network.
        assertEquals("file:///android_asset/protocol.html", shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the asset proves it ships with the test build; a first byte above zero also
        // rules out an empty file, for which read() returns -1.
        try (InputStream page = app.getAssets().open("protocol.html")) {
            assertTrue(page.read() > 0);
        }
        // The second route goes through Settings and About to the license link, and there only the
        // start of ProtocolActivity is checked.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(settings, AboutActivity.class)).setup().get();
        about.findViewById(R.id.tv_license).performClick();
        assertNotNull(started(about, ProtocolActivity.class));
    }

    /**
     * Builds the screen directly with the uiType extra, which the tests use as 0 for register and
     * 1 for password recovery.
     */
    private RegisterOrFindActivity registerScreen(int uiType) {
        Intent intent = new Intent(app, RegisterOrFindActivity.class).putExtra("uiType", uiType);
        return Robolectric.buildActivity(RegisterOrFindActivity.class, intent).setup().get();
    }

    /** Switches the area to +86, gets a code for the phone and fills code and password. */
    private void fillRegister(RegisterOrFindActivity screen, String phone, String password) {
        // The area is tapped once, which assumes the screen is still on its starting area, as it
        // is when freshly built.
        screen.findViewById(R.id.tv_area).performClick();
        type(screen, R.id.et_phone, phone);
        screen.findViewById(R.id.tv_send_message).performClick();
        // The toast is awaited before the code is read, because lastSmsCode gives no code until
        // the request has been served.
        waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(screen, R.id.et_code, server.lastSmsCode(phone));
        type(screen, R.id.et_password, password);
    }

    /** Logs in the way LoginPresenter does. */
    private void logIn(String phone) {
        // Uses MallApi instead of the login screen, so no activity is left open; the two waits
        // enforce the order: send, read the code, log in.
        new MallApi().sendVerifyCode(phone, IGNORE);
        waitUntil(() -> server.lastSmsCode(phone) != null);
        new MallApi().loginByPhone(app, phone, server.lastSmsCode(phone), IGNORE);
        waitUntil(() -> SessionManager.getInstance().isLoggedIn());
    }

    /** Adds a goods to the cart the way the app's "+" does. */
    private void addToCart(int goodsId) {
        // The callback adds the returned Cart to CartManager itself, as the app's button would;
        // the wait is on CartManager's count for that goods id, not on the server.
        new CartModel().addCartItem(goodsId, new ModelCallback<Cart>() {
            @Override public void onSuccess(Cart cart) { CartManager.Companion.getInstance().addCart(cart); }
            @Override public void onFailure(String message) { }
        });
        waitUntil(() -> CartManager.Companion.getInstance().getGoodsCount(goodsId) > 0);
    }

    private Object user(String phone) throws Exception {
        // Scans the server's users list by reflection and returns the first user whose phone
        // matches, or null when none does.
        for (Object u : (List<?>) field(field(server, "db"), "users")) if (phone.equals(field(u, "phone"))) return u;
        return null;
    }

    /** A POST to the shop server as another client with this token would send it. */
    private String call(String path, String token) throws Exception {
        // Opens a raw connection that carries the token in the Access-Token header, outside the
        // app's own client.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Only /user/summary is sent as GET; every other path goes as a POST with no body.
        c.setRequestMethod(path.equals("/user/summary") ? "GET" : "POST");
        c.setRequestProperty("Access-Token", token);
        // HttpURLConnection's getInputStream throws IOException on an HTTP error status, so a
        // failing server answer fails the test instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Sets the text directly on the view with that id; a view that is not an EditText throws
     * ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next activity of the given class that this one started, waiting for it. */
    private static Intent started(Activity activity, Class<?> type) {
        // A one-element array lets the lambda record the match, because a local variable captured
        // by a lambda cannot be reassigned.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Each pass drains the activity's whole queue of started intents and keeps the last
            // one for the given class, dropping the rest. For example, a queue of LoginActivity
            // then CouponActivity, asked for CouponActivity, returns that intent and leaves the
            // queue empty, so LoginActivity can no longer be found.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
