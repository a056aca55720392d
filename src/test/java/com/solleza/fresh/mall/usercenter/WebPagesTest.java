/*
 * Drives the app's web page screen through its JsBridge under Robolectric. Each test opens a route
 * from the router table and then calls bridge methods by hand, because the shadow WebView runs no
 * script. The app answers by loading javascript: URLs on the WebView, so the tests idle the main
 * looper and read the last loaded URL. Sharing through ShareSDK, the video player, QR scanning
 * from a generated image and opened push notifications are driven the same way. The router table
 * set up before each test must be in place before any route is opened.
 */
package com.solleza.fresh.mall.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import cn.jzvd.Jzvd;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Address;
import com.solleza.fresh.mall.baen.MobileBaseInfo;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.common.helper.AppSession;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.common.ui.BasiCaptureActivity;
import com.solleza.fresh.mall.main.JsBridge;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.main.ui.activity.InviteActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.activity.VideoPlayerActivity;
import com.solleza.fresh.mall.main.ui.activity.WebViewActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Web pages and their JsBridge, video, share, QR scan and push notifications. */
public class WebPagesTest extends AppTestSupport {
    private Application app;

    /** The router table, set as MainActivity sets it at start-up. */
    @Before
    public void routes() {
        app = RuntimeEnvironment.getApplication();
        // A fresh MobileBaseInfo filled by initRouterData is stored on the AppSession singleton,
        // so route codes such as goodsSpecUrl have a table to be looked up in.
        MobileBaseInfo info = new MobileBaseInfo();
        info.initRouterData();
        AppSession.getInstance().setMobileBaseInfo(info);
    }

    /** Opens a route of the router table as the app's screens do, and then the page it starts. */
    private WebViewActivity openRoute(String code, String ref) {
        // NavigationHelper starts the screen from the application context, so the started intent
        // is taken from the application's shadow. setup() then runs the activity through create to
        // resume. For example, goodsSpecUrl with reference 3 loads baseUrl +
        // /h5/goodsSpec.html?specId=3.
        NavigationHelper.openUrl(app, code, ref);
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.webView);
    }

    /** The page's calls reach the app on the bridge it was given; the app answers on the main looper. */
    private static JsBridge bridge(Activity page) {
        // Returns the object the activity registered under the name JsBridge. The cast throws
        // ClassCastException if something of another type was registered under that name.
        return (JsBridge) shadowOf(web(page)).getJavascriptInterface("JsBridge");
    }

    private static String lastScript(Activity page) {
        // Idles first because bridge answers are posted to the main looper. Without the idle, the
        // last loaded URL would still be the page address rather than the javascript: callback.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    private static Intent next(Activity page) {
        // Idles so that activity starts posted by bridge calls have happened. Each call takes one
        // intent off the shadow's queue, so two calls in a row read two different starts.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }

    private static String url(Intent intent) {
        // Route pages get their target as a serialized RouteRule extra. A start without that extra
        // makes this throw NullPointerException.
        return ((RouteRule) intent.getSerializableExtra("ROUTE_RULE")).getUrl();
    }

    private static void picture(String name) throws Exception {
        // Writes a solid 60x60 PNG into the public Pictures folder, where the upload tests below
        // expect a picture. mkdirs comes first because FileOutputStream does not create parent
        // folders.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF22AA66);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void routePageLoadsFromTheServerAndTakesThePagesCalls() throws Exception {
        WebViewActivity page = openRoute("goodsSpecUrl", "3");
        String address = server.baseUrl() + "/h5/goodsSpec.html?specId=3";
        assertEquals(address, shadowOf(web(page)).getLastLoadedUrl());
        // Fetches the served HTML separately to show that the real page calls the bridge methods
        // this test then invokes by hand.
        String source = UserCentreTest.fetch(address);
        assertTrue(source.contains("JsBridge.openGoodsDetail"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.v_mask).getVisibility());
        // The loading dialog stays up until closeLoading is called below.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The page's own calls once it has loaded (the host's WebView runs no script).
        assertTrue(source.contains("JsBridge.setCurrentViewTitle(JSON.stringify({title: document.title})); JsBridge.closeLoading();"));
        assertTrue(source.contains("<title>商品规格</title>"));
        // Replays the two calls the page's script makes on load. The title only reaches the
        // toolbar after the looper runs.
        bridge(page).setCurrentViewTitle("{\"title\":\"商品规格\"}");
        bridge(page).closeLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("商品规格", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Type 1 with code 3 opens goods detail with goodsId 3. In openNewWindow, goods=5 takes
        // the same path, while a full URL opens another web route.
        bridge(page).openGoodsDetail("{\"type\":1,\"code\":\"3\"}");
        Intent goods = next(page);
        assertTrue(goods.getComponent().getClassName().endsWith("GoodsDetailActivity"));
        assertEquals(3, goods.getIntExtra("goodsId", 0));

        bridge(page).openNewWindow("{\"url\":\"goods=5\"}");
        assertEquals(5, next(page).getIntExtra("goodsId", 0));
        bridge(page).openNewWindow("{\"url\":\"" + server.baseUrl() + "/h5/protocol.html\"}");
        assertEquals(server.baseUrl() + "/h5/protocol.html", url(next(page)));
        // With no order, the service link ends with an empty id (service.html?id=). With an order
        // it becomes id=S1001, and the userId does not appear in the URL.
        bridge(page).openService();
        assertEquals(server.baseUrl() + "/h5/service.html?id=", url(next(page)));
        bridge(page).openServiceAndSendOrderMsg("{\"orderNo\":\"S1001\",\"userId\":\"10001\"}");
        assertEquals(server.baseUrl() + "/h5/service.html?id=S1001", url(next(page)));

        // The screen closes only once the posted work runs, hence the idle before checking
        // isFinishing.
        bridge(page).popCurrentView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void openCartShowsTheCartTab() {
        login("13800138000");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebViewActivity page = openRoute("protocolUrl", "");
        // openCart finishes the web page and starts an intent. Delivered to the running
        // MainActivity as a new intent, that intent moves its pager to item 3.
        bridge(page).openCart();
        Intent cart = next(page);
        assertTrue(page.isFinishing());
        main.newIntent(cart);
        assertEquals(3, ((ViewPager) main.get().findViewById(R.id.vp_main_container)).getCurrentItem());
    }

    @Test
    public void pageCallbacksAnswerLoginBackAddressAndPayResult() {
        // The reference becomes the query as given, so payment=1990&orderNo=S1 reaches the page
        // unchanged.
        WebViewActivity page = openRoute("cardPayUrl", "payment=1990&orderNo=S1");
        assertEquals(server.baseUrl() + "/h5/cardPay.html?payment=1990&orderNo=S1", shadowOf(web(page)).getLastLoadedUrl());

        // popLogin keeps the callback name. A RESULT_OK from the login screen then loads
        // javascript:onLogin() with no arguments.
        bridge(page).popLogin("onLogin");
        Intent login = next(page);
        assertTrue(login.getComponent().getClassName().endsWith("LoginActivity"));
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("javascript:onLogin()", lastScript(page));

        // After getBackPermission the back key is consumed. onKeyDown returns true, calls onBack
        // in the page and leaves the activity open.
        bridge(page).getBackPermission("onBack");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:onBack()", lastScript(page));
        assertFalse(page.isFinishing());

        // The JSON asks for select mode with id 1004 preselected. The picked Address comes back as
        // JSON, and param 5 follows as a second, quoted argument, ending in ,"5").
        bridge(page).openAddress("{\"mode\":1,\"addressId\":1004,\"callback\":\"onAddress\",\"param\":\"5\"}");
        Intent pick = next(page);
        assertTrue(pick.getBooleanExtra("is_select", false));
        assertEquals(1004, pick.getIntExtra("address_selected_id", 0));
        Address address = new Address();
        address.setUserAddressId(1004);
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result_selected_address", address));
        String script = lastScript(page);
        assertTrue(script, script.startsWith("javascript:onAddress({") && script.contains("\"userAddressId\":1004") && script.endsWith(",\"5\")"));

        // payResult finishes with RESULT_OK even for -1. The page's own code travels in the
        // resultCode extra.
        bridge(page).payResult("-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("-1", shadowOf(page).getResultIntent().getStringExtra("resultCode"));
    }

    @Test
    public void pickedPictureIsUploadedForThePageAndAMissingOneIsReported() throws Exception {
        login("13800138000");
        picture("shot.png");
        WebViewActivity page = openRoute("serviceUrl", "S1");
        // Type 1 uploads in the background, so the test polls until the callback arrives. Success
        // gives code 0 and a URL under /uploads/.
        bridge(page).openSelectedPicture("{\"type\":1}", "onPicked");
        waitUntil(() -> lastScript(page).startsWith("javascript:onPicked("));
        String script = lastScript(page);
        assertTrue(script, script.contains("\"code\":\"0\"") && script.contains(server.baseUrl() + "/uploads/"));

        // Once the file is deleted, type 2 reports code -1, and the test reads it after a single
        // idle without polling.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.png").delete();
        bridge(page).openSelectedPicture("{\"type\":2}", "onPicked");
        script = lastScript(page);
        assertTrue(script, script.contains("\"code\":\"-1\""));
    }

    /** An upload the server refuses (the session ended elsewhere) sends the page nothing and does not crash. */
    @Test
    public void refusedUploadLeavesThePageRunning() throws Exception {
        login("13800138000");
        picture("shot.png");
        WebViewActivity page = openRoute("serviceUrl", "S1");
        // Empties the server's token table by reflection, so the server rejects the upload
        // although the app still holds its token.
        ReflectionHelpers.<Map<?, ?>>getField(ReflectionHelpers.getField(server, "db"), "tokens").clear();
        bridge(page).openSelectedPicture("{\"type\":1}", "onPicked");
        // Waits a fixed time because no callback is expected. The test then only checks that no
        // upload URL reached the page.
        settle(1500);
        assertFalse(String.valueOf(lastScript(page)).contains("/uploads/"));
    }

    /** Records what a platform answers to a share. */
    private static List<String> listen(String platform) {
        List<String> answers = new ArrayList<>();
        // Replaces the platform's listener, so only the latest listen call for a platform records
        // answers.
        ShareSDK.getPlatform(platform).setPlatformActionListener(new PlatformActionListener() {
            @Override public void onComplete(Platform p, int action, HashMap<String, Object> res) { answers.add("complete " + p.getName()); }
            @Override public void onError(Platform p, int action, Throwable t) { answers.add("error " + p.getName()); }
            @Override public void onCancel(Platform p, int action) { answers.add("cancel"); }
        });
        return answers;
    }

    @Test
    public void pageSharesToWechatFriendsAndMoments() {
        ShareSDK.setAuthorisedUser("wx-10001", "token", "小鲜", "");
        WebViewActivity page = openRoute("protocolUrl", "");
        List<String> friends = listen(Wechat.NAME);
        // shareContent only shows the share panel. The share runs when a target is clicked, and
        // the panel is hidden afterwards.
        bridge(page).shareContent("{\"title\":\"用户协议\",\"url\":\"" + server.baseUrl() + "/h5/protocol.html\",\"content\":\"看看\",\"image\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        View friend = page.findViewById(R.id.iv_share_friend);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_share_moment).getVisibility());
        friend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[complete Wechat]", friends.toString());
        assertFalse(friend.isShown());

        List<String> moments = listen(WechatMoments.NAME);
        // shareOnlyText carries only content, and it is sent from the moments button.
        bridge(page).shareOnlyText("{\"content\":\"示例商城\"}");
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.iv_share_moment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[complete WechatMoments]", moments.toString());
    }

    @Test
    public void shareFailuresShowAsTheScreensShowThem() {
        WebViewActivity page = openRoute("protocolUrl", "");
        // These parameters, with empty content and no image, are refused and shown in an alert
        // with the share_param_error text.
        bridge(page).shareContent("{\"title\":\"t\",\"url\":\"u\",\"content\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(page.getString(R.string.share_param_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        // With WeChat on the device but no account authorised, the invite share fails with a toast.
        login("13800138000");
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Puts a com.tencent.mm package into the shadow package manager, yet the invite still
        // fails and shows the text saying WeChat is not installed.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        invite.findViewById(R.id.tv_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装微信,无法邀请好友", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPlaysTheAddressItIsGivenAndCloseWithoutOne() {
        String video = server.baseUrl() + "/video/promo.mp4";
        // Registers the URL with ShadowMediaPlayer as a 30-second clip with no preparation delay,
        // so preparing it does not fail. The player is checked only to be preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("KEY_VIDEO_URL", video)).setup().get();
        Jzvd jzvd = player.findViewById(R.id.videoPlayer);
        assertEquals(video, jzvd.jzDataSource.getCurrentUrl());
        assertEquals(Jzvd.STATE_PREPARING, jzvd.state);
        assertFalse(player.isFinishing());

        // Without KEY_VIDEO_URL, the player finishes itself during setup.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).setup().get().isFinishing());
    }

    private String qr(String text) throws Exception {
        // Encodes the text into a 240x240 bit matrix and copies it pixel by pixel, black on white,
        // into a temp PNG. The path reaches the capture screen in the scan.image extra.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++) image.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        File file = File.createTempFile("scan", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private BasiCaptureActivity scan(String text) throws Exception {
        return Robolectric.buildActivity(BasiCaptureActivity.class,
                new Intent(app, BasiCaptureActivity.class).putExtra("scan.image", qr(text))).setup().get();
    }

    @Test
    public void scannedLinkIsRoutedAndOtherTextIsShown() throws Exception {
        String link = server.baseUrl() + "/h5/protocol.html";
        // A scanned server link starts a route page carrying the same URL.
        BasiCaptureActivity scanner = scan(link);
        Intent page = next(scanner);
        assertEquals(link, url(page));

        // Plain text starts nothing and is shown unchanged in a dialog.
        scanner = scan("fresh fish, Fuzhou");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(scanner).getNextStartedActivity());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("fresh fish, Fuzhou", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    private List<String> openNotification(String extras) {
        // Imitates JPush's notification-opened broadcast, aimed at this app's package and
        // category, with the extras as a JSON string.
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", extras);
        app.sendBroadcast(opened);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> screens = new ArrayList<>();
        // Drains every started activity. Inserting each at the front reverses the order the shadow
        // returns them in, and each entry names the class plus any page or goodsId extra, e.g.
        // MainActivity page 2.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = i.getComponent().getShortClassName();
            screens.add(0, name.substring(name.lastIndexOf('.') + 1)
                    + (i.hasExtra("page") ? " page " + i.getIntExtra("page", -1) : "")
                    + (i.hasExtra("goodsId") ? " goods " + i.getIntExtra("goodsId", -1) : ""));
        }
        return screens;
    }

    @Test
    public void openedNotificationOpensCouponsLinkAndGoods() {
        login("13800138000");
        // With a user logged in, these extras give MainActivity, the coupon screen, MainActivity
        // on page 2 and goods detail for id 7.
        assertEquals("[MainActivity, CouponActivity, MainActivity page 2, GoodsDetailActivity goods 7]",
                openNotification("{\"2\":\"\",\"3\":\"sale\",\"4\":\"7\"}").toString());

        // Coupons are for a logged-in user only.
        SessionManager.getInstance().clearSession();
        assertEquals("[MainActivity]", openNotification("{\"2\":\"\"}").toString());
        // A push with no extras opens the app alone.
        assertEquals("[MainActivity]", openNotification(null).toString());
    }
}
