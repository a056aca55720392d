/*
 * Checks plain rules the other jobs rely on, without driving screens: deep links through
 * NavigationHelper, city codes and the server address from ApiConstants, and login state in
 * SessionManager. Links are resolved from the application context and judged by the next activity
 * Robolectric records as started.
 */
package com.solleza.fresh.mall.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.solleza.fresh.mall.AppTestSupport;
import com.solleza.fresh.mall.baen.DeliveryScope;
import com.solleza.fresh.mall.baen.MobileBaseInfo;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.baen.User;
import com.solleza.fresh.mall.common.api.ApiConstants;
import com.solleza.fresh.mall.common.helper.AppSession;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.helper.SessionManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs' links, cities and requests rest on: link routing, city choice, server address, login state. */
public class LinkAndCityRulesTest extends AppTestSupport {

    /**
     * Returns null when the link starts nothing.
     */
    private Intent open(String link) {
        Application app = RuntimeEnvironment.getApplication();
        NavigationHelper.handleDeepLink(app, link);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachLinkKindOpensItsScreen() {
        // The route table must be filled and put in the session before links resolve.
        MobileBaseInfo routes = new MobileBaseInfo();
        routes.initRouterData();
        AppSession.getInstance().setMobileBaseInfo(routes);

        assertEquals(7, open("goods=7").getIntExtra("goodsId", 0));
        // The named page "cart" maps to page index 3, while a numeric page passes through as it
        // is.
        assertEquals(3, open("page=cart").getIntExtra("page", -1));
        assertEquals(2, open("page=2").getIntExtra("page", -1));
        assertEquals(2, open("pageId=2").getIntExtra("PAGE_ID", 0));
        assertEquals("1", open("discountId=1").getStringExtra("KEY_DISCOUNT_ID"));
        // Any other web address opens with a RouteRule carrying the same URL.
        assertEquals("http://example.org/a", ((RouteRule) open("http://example.org/a").getSerializableExtra("ROUTE_RULE")).getUrl());
        // protocolUrl resolves to a page under the running test server's address.
        assertTrue(((RouteRule) open("protocolUrl").getSerializableExtra("ROUTE_RULE")).getUrl()
                .startsWith(server.baseUrl() + "/h5/protocol.html"));
        // An unknown route starts nothing.
        assertNull(open("noSuchRoute"));
    }

    @Test
    public void citiesAndServerAddressFollowTheirSettings() {
        assertEquals("厦门市", ApiConstants.INSTANCE.getCityServer("0592").getCityName());
        // An unknown code falls back to 0591.
        assertEquals("0591", ApiConstants.INSTANCE.getCityServer("0000").getCityCode());
        assertEquals(3, ApiConstants.INSTANCE.supportCities().size());
        // The shop.server.url property replaces the server address in the URLs that are built.
        System.setProperty("shop.server.url", "http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1/pages/home", ApiConstants.ApiUrls.INSTANCE.homePageUrl());
    }

    @Test
    public void loginStateAndWarehouseFollowTheSession() {
        SessionManager session = SessionManager.getInstance();
        // Any User in the session counts as logged in, and the warehouse comes from the delivery
        // scope.
        session.setUser(new User());
        DeliveryScope scope = new DeliveryScope();
        scope.setWarehouseId(2);
        session.setDeliveryScope(scope);
        assertTrue(session.isLoggedIn());
        assertEquals(2, session.getWarehouseId());
        // clearSession logs the user out.
        session.clearSession();
        assertFalse(session.isLoggedIn());
    }
}
