/*
 * Serializable, so it can travel as the ROUTE_RULE extra; isLocal is recomputed from url on each
 * read.
 */
package com.solleza.fresh.mall.baen

/**
 * The page WebViewActivity opens. A local page (a file bundled with the app) keeps the mask until
 * the page reports that it has loaded.
 */
class RouteRule(var url: String) : BaseBean() {
    var isShowHeader = true

    val isLocal: Boolean
        get() = url.startsWith("file://")
}
