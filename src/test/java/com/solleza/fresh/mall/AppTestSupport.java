/*
 * Base for the app-level Robolectric tests. Before each test it installs Android's http handler in
 * the JVM (once per JVM), resets the process-wide singletons, starts a ShopServer on a free port,
 * publishes the server's URL in the shop.server.url system property, and grants the runtime
 * permissions. After each test it stops the server, cancels and stops Volley's request queue, and
 * restarts RxJava's schedulers. The looper runs in PAUSED mode, so work posted to the main thread
 * runs only when waitUntil or settle idles it; subclasses build on login, views and those two
 * helpers.
 */
package com.solleza.fresh.mall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.android.volley.RequestQueue;
import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.main.MallApi;
import com.solleza.fresh.mall.common.helper.AppSession;
import com.solleza.fresh.mall.common.helper.CartManager;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.network.volley.VolleyManager;
import cn.jiguang.analytics.android.api.JAnalyticsInterface;
import cn.sharesdk.framework.ShareSDK;
import com.alipay.sdk.app.PayTask;
import com.android.okhttp.HttpHandler;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import rx.schedulers.Schedulers;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import shopserver.ShopServer;

/**
 * Runs the app against a fresh shop server on a free loopback port, with the permissions the user
 * grants at install and the location the AMap stand-in reports.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestSupport {
    /**
     * Created fresh in startServer for each test; subclasses read baseUrl and lastSmsCode from it.
     */
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        useAndroidsHttpStack();
        resetProcessState();
        // Port 0 lets the system pick a free port, so every test gets its own server; the app
        // finds it through the property set next.
        server = ShopServer.start(0);
        System.setProperty("shop.server.url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so screens that check permissions at start go ahead; a test can
        // withdraw one again, as the map test does with denyPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // requestQueue is a private field of VolleyManager, so it is read by reflection from the
        // singleton. The null check covers a test that never made a request.
        Field queue = VolleyManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue requestQueue = (RequestQueue) queue.get(VolleyManager.Companion.getInstance());
        if (requestQueue != null) {
            // Every pending request is cancelled before the queue stops, so no reply from this
            // test is delivered during the next one.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        // Timers of this test's screens (RxJava intervals) must not tick into the next test.
        Schedulers.shutdown();
        Schedulers.start();
    }

    /**
     * On a device, http URLs open through Android's own HTTP stack (com.android.okhttp), which
     * percent-encodes what a URL holds beyond ASCII; under the host the JVM's own stack would send
     * those bytes raw. The JVM takes one handler factory, so the first test sets it.
     */
    private static void useAndroidsHttpStack() {
        // The system property marks that the factory is already set.
        // URL.setURLStreamHandlerFactory throws an Error if it is called a second time in one JVM,
        // so later tests must skip it.
        if (System.getProperty("android.http.stack") != null) return;
        System.setProperty("android.http.stack", "com.android.okhttp.HttpHandler");
        URLStreamHandler android = new HttpHandler();
        // Only http goes to HttpHandler. Returning null for any other protocol keeps the JVM's
        // default handler for it.
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? android : null);
    }

    /** Singletons outlive a test inside one Robolectric sandbox, as they would outlive an activity. */
    private static void resetProcessState() throws Exception {
        // The session is cleared, then given the values a newly started app has: no delivery
        // scope, the place a new SessionManager begins with, and area code 0591.
        SessionManager session = SessionManager.getInstance();
        session.clearSession();
        session.setDeliveryScope(null);
        session.setPlace(new SessionManager().getPlace()); // as the app starts
        session.setAreaCode("0591");
        for (Class<?> type : new Class<?>[] {EventBus.class, AppSession.class}) {
            // EventBus keeps its default bus in a static field named defaultInstance, and
            // AppSession keeps its singleton in one named instance. Nulling the EventBus field
            // makes getDefault build a new bus, so no subscriber from an earlier test remains
            // registered.
            Field instance = type.getDeclaredField(type == EventBus.class ? "defaultInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        CartManager.Companion.getInstance().clearCart();
        JAnalyticsInterface.EVENTS.clear();
        PayTask.setResultStatus("6001");
        ShareSDK.setAuthorisedUser(null, null, null, null);
    }

    /** Logs in the way LoginPresenter does: an SMS code, then the phone login. */
    protected void login(String phone) {
        // A one-element array lets the anonymous callback set a flag that the waitUntil lambdas
        // read. It is reset between the two calls so the second wait cannot pass early.
        boolean[] done = {false};
        ActionCallback callback = new ActionCallback() {
            @Override public void onSuccess() { done[0] = true; }
            @Override public void onFailure(String message) { throw new AssertionError(message); }
        };
        new MallApi().sendVerifyCode(phone, callback);
        waitUntil(() -> done[0]);
        done[0] = false;
        // The SMS code is read back from the server. It exists only because sendVerifyCode
        // finished first, which is why the two calls are awaited in this order.
        new MallApi().loginByPhone(RuntimeEnvironment.getApplication(), phone, server.lastSmsCode(phone), callback);
        waitUntil(() -> done[0]);
    }

    /** The views with this id under root, in layout order. */
    protected static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        // The walk is depth-first with each parent before its children, so the list follows the
        // order of the view tree.
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        }
        return found;
    }

    /** Lets the main looper run until the condition holds (network replies arrive on other threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Waits ten seconds at most. Each pass idles the main looper, then sleeps 20 ms so replies
        // from other threads can be posted.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets the main looper run for a while, for work with no visible end. */
    protected static void settle(long millis) {
        // Unlike waitUntil, this always runs for the full time and never fails.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
