/*
 * Starts with an empty route list; initRouterData replaces it with four fixed routes, each a code,
 * a path on the server and a header flag.
 */
package com.solleza.fresh.mall.baen

/**
 * The router table: route codes and their pages on the shop server.
 */
class MobileBaseInfo : BaseBean() {
    var nativeRouterInfoList: List<RouterInfo> = ArrayList()

    fun initRouterData() {
        nativeRouterInfoList = listOf(
                RouterInfo("protocolUrl", "/h5/protocol.html", true),
                RouterInfo("goodsSpecUrl", "/h5/goodsSpec.html?specId=", true),
                RouterInfo("cardPayUrl", "/h5/cardPay.html?", true),
                RouterInfo("serviceUrl", "/h5/service.html?id=", true))
    }
}
