/*
 * Looks up a native route by code in the session's router list. It builds the route's URL from the
 * API base URL, the route's native path and the caller's reference. The first matching code wins.
 * The result is null when the list is empty or no code matches.
 */
package com.solleza.fresh.mall.common.helper;

import android.net.Uri;

import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.baen.RouterInfo;
import com.solleza.fresh.mall.common.api.ApiUrls;

import java.util.Iterator;
import java.util.List;

public class RouteHelper {
    public static RouteRule getRouteRule(String routeName, String routeRef) {
        RouteRule routeRule = new RouteRule("");
        // AppSession must already hold MobileBaseInfo; otherwise this call fails on null.
        List<RouterInfo> routeInfoList = AppSession.getInstance().getMobileBaseInfo().getNativeRouterInfoList();
        Iterator iterator;
        if (!ToastUtil.isEmpty(routeInfoList)) {
            iterator = routeInfoList.iterator();

            while(iterator.hasNext()) {
                RouterInfo item = (RouterInfo)iterator.next();
                if (routeName.equals(item.getCode())) {
                    routeRule.setShowHeader(item.isHead());
                    // cardPayUrl 的参数直接拼接，其余路由的参数需要编码
                    if (routeName.equals("cardPayUrl")) {
                        routeRule.setUrl(ApiUrls.instance.getBaseUrl() + item.getNativeUrl() + routeRef);
                    } else {
                        // Uri.encode percent-escapes reserved characters, so a reference such as
                        // a=1&b=2 stays one piece instead of turning into extra parameters.
                        routeRule.setUrl(ApiUrls.instance.getBaseUrl() + item.getNativeUrl() + Uri.encode(routeRef));
                    }

                    return routeRule;
                }
            }
        }

        return null;
    }
}
