package com.solleza.fresh.mall.baen

/**
 * One route of the router table: a route code, the page's path on the shop server, and whether
 * the page shows the app's header.
 */
class RouterInfo(val code: String, val nativeUrl: String, val isHead: Boolean) : BaseBean()
