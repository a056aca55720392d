/*
 * Turns a link string into an Intent and starts it: handleDeepLink splits the link at its first
 * '=' into a key and a value, picks the activity by key, and otherwise falls back to the router
 * table through openUrl. Every web destination goes through openPage, which wraps a RouteRule as
 * the ROUTE_RULE extra for WebViewActivity. All launches end in start, which uses
 * startActivityForResult for a non-negative request code and otherwise adds FLAG_ACTIVITY_NEW_TASK
 * when the context is not an Activity. Gallery picks go through GalleryFinal and report back
 * through a ModelCallback.
 */
package com.solleza.fresh.mall.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.address.ui.activity.AddressActivity;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.home.ui.CustomHomeActivity;
import com.solleza.fresh.mall.home.ui.TimeLimitActivity;
import com.solleza.fresh.mall.main.ui.activity.MainActivity;
import com.solleza.fresh.mall.main.ui.activity.WebViewActivity;
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * Opens the app's screens for in-app links: "http(s)://..." opens the page, "goods=<id>" the goods
 * detail, "page=<tab>" a main tab (home, category, sale, cart, user or its index), "pageId=<id>" a
 * custom page, "discountId=<id>" a limit-time campaign, and
 * "<routeCode>[=<ref>]" the route's page on the shop server.
 */
public class NavigationHelper {

    /**
     * A name's index in this list is the tab index MainActivity receives: "cart" becomes 3.
     */
    private static final List<String> TABS = Arrays.asList("home", "category", "sale", "cart", "user");

    public static void handleDeepLink(Context context, String link) {
        // Callers may pass an absent link unchecked; it opens nothing.
        if (link == null || link.isEmpty()) {
            return;
        }
        // Full web addresses skip key parsing, since their query strings can contain '=' too.
        if (link.startsWith("http://") || link.startsWith("https://")) {
            openPage(context, new RouteRule(link), -1);
            return;
        }
        // Only the first '=' splits: "serviceUrl=id=5" gives key serviceUrl and value id=5; with
        // no '=', the whole link is the key and the value is empty.
        int eq = link.indexOf('=');
        String key = eq < 0 ? link : link.substring(0, eq);
        String value = eq < 0 ? "" : link.substring(eq + 1);
        if ("goods".equals(key)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric or empty value, such
            // as "goods=" or "goods=abc"; pageId behaves the same.
            start(context, new Intent(context, GoodsDetailActivity.class).putExtra("goodsId", Integer.parseInt(value)), -1);
        } else if ("pageId".equals(key)) {
            start(context, new Intent(context, CustomHomeActivity.class).putExtra("PAGE_ID", Integer.parseInt(value)), -1);
        } else if ("discountId".equals(key)) {
            // The discount id stays a String extra, unlike goods and pageId.
            start(context, new Intent(context, TimeLimitActivity.class).putExtra("KEY_DISCOUNT_ID", value), -1);
        } else if ("page".equals(key)) {
            int tab = TABS.indexOf(value);
            // A tab name maps to its index, and anything else must be a number: "page=sale" gives
            // 2, "page=4" gives 4, "page=me" throws NumberFormatException.
            start(context, new Intent(context, MainActivity.class).putExtra("page", tab < 0 ? Integer.parseInt(value) : tab), -1);
        } else {
            // Any other key is taken as a route code: "cardPayUrl=payment=x" looks up cardPayUrl
            // with the ref payment=x.
            openUrl(context, key, value);
        }
    }

    public static void routeUrl(Context context, String link) {
        handleDeepLink(context, link);
    }

    /**
     * Opens a route of the router table; an unknown route opens nothing.
     */
    public static void openUrl(Context context, String routeName, String routeRef) {
        // The null check keeps an unknown code from launching anything.
        RouteRule rule = RouteHelper.getRouteRule(routeName, routeRef);
        if (rule != null) {
            openPage(context, rule, -1);
        }
    }

    /**
     * The card payment page answers with a "resultCode" extra under request 2004.
     */
    public static void openCardPay(Activity activity, String payment, String orderNo) {
        // The ref is a query string joined with &, for example payment=card&orderNo=42.
        RouteRule rule = RouteHelper.getRouteRule("cardPayUrl", "payment=" + payment + "&orderNo=" + orderNo);
        if (rule != null) {
            // Request code 2004 sends the page's result to the calling activity's
            // onActivityResult.
            openPage(activity, rule, 2004);
        }
    }

    /**
     * Mode 1 picks an address, which comes back under request 2021.
     */
    public static void openAddressPage(Activity activity, int mode, int addressId) {
        Intent intent = new Intent(activity, AddressActivity.class);
        // is_select is true only for mode 1; any other mode sends false.
        intent.putExtra("is_select", mode == 1);
        intent.putExtra("address_selected_id", addressId);
        // Always started for a result under 2021, whatever the mode.
        start(activity, intent, 2021);
    }

    public static void openOrderList(Activity activity, int page) {
        start(activity, new Intent(activity, OrderListActivity.class).putExtra("KEY_ORDER_STATUS", page), -1);
    }

    public static void openPhotoViewer(Activity activity, ArrayList<String> pictures, int position) {
        // Opens the picture's address as a web page; a position outside 0..size-1 throws
        // IndexOutOfBoundsException.
        openPage(activity, new RouteRule(pictures.get(position)), -1);
    }

    public static void openCustomerService(Context context) {
        openUrl(context, "serviceUrl", "");
    }

    /**
     * Type 0 is about an order (id is its number), type 1 about a goods (id is its goodsId).
     */
    public static void openCustomerServiceWithProduct(Activity activity, int type, String title, String userId,
                                                      String id, String picture, String url) {
        // id becomes the serviceUrl route's ref.
        openUrl(activity, "serviceUrl", id);
    }

    /**
     * Hands back the paths of the pictures picked from the gallery.
     */
    public static void pickImages(int requestCode, final ModelCallback<ArrayList<String>> callback) {
        // Single-pick gallery with the default FunctionConfig; the callback below turns its result
        // into plain paths.
        GalleryFinal.openGallerySingle(requestCode, new FunctionConfig.Builder().build(),
                new GalleryFinal.OnHanlderResultCallback() {
                    @Override
                    public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                        ArrayList<String> paths = new ArrayList<>();
                        // Maps each PhotoInfo to its file path, keeping the gallery's order.
                        for (PhotoInfo photo : resultList) {
                            paths.add(photo.getPhotoPath());
                        }
                        callback.onSuccess(paths);
                    }

                    @Override
                    public void onHanlderFailure(int requestCode, String errorMsg) {
                        callback.onFailure(errorMsg);
                    }
                });
    }

    /**
     * RouteRule is Serializable through BaseBean, which lets it travel as an extra.
     */
    private static void openPage(Context context, RouteRule rule, int requestCode) {
        start(context, new Intent(context, WebViewActivity.class).putExtra("ROUTE_RULE", rule), requestCode);
    }

    private static void start(Context context, Intent intent, int requestCode) {
        // A non-negative code needs an Activity: the cast throws ClassCastException for any other
        // Context, so only the Activity-taking callers pass one.
        if (requestCode >= 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Starting from a non-Activity context, such as the Application, requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
