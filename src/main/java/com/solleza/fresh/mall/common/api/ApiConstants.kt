/*
 * Builds every endpoint address by appending a fixed path to the server address, which is looked
 * up anew on each call, so changing the system property redirects later requests without a
 * restart. The getters are computed properties rather than stored constants for the same reason.
 * getCityServer maps an area code to a CityServer, and supportCities lists one per known code in
 * insertion order. The nested ApiUrls object holds the goods, address, order, coupon, pay and
 * invoice paths and shares url() with the outer object.
 */
package com.solleza.fresh.mall.common.api

import com.solleza.fresh.mall.baen.CityServer

/**
 * The shop server's URLs. The server address is the system property shop.server.url
 * (default http://localhost:8080), read at each use.
 */
object ApiConstants {

    /**
     * linkedMapOf keeps insertion order, so supportCities lists 0591, 0592, 0596 in that order;
     * these keys are the only codes getCityServer accepts as given.
     */
    private val cities = linkedMapOf("0591" to "福州市", "0592" to "厦门市", "0596" to "漳州市")

    /**
     * Evaluated on every call; System.getProperty returns the default when the property is unset.
     */
    internal fun baseUrl(): String = System.getProperty("shop.server.url", "http://localhost:8080")

    internal fun url(path: String) = baseUrl() + path

    /** The city of the given area code; an unknown code gives the default city 0591. */
    fun getCityServer(code: String?): CityServer {
        // containsKey(null) is false, so a null code falls back as well; the !! only runs for a
        // known, hence non-null, code. Example: "0599" gives 0591.
        val cityCode = if (cities.containsKey(code)) code!! else "0591"
        val server = CityServer()
        server.cityCode = cityCode
        // Cannot be null, because cityCode is always a key of cities at this point.
        server.cityName = cities[cityCode]!!
        // Every city gets the same server address; only the code and name differ.
        server.serverUrl = baseUrl()
        server.mapTableId = "places"
        return server
    }

    /**
     * One fresh CityServer per known code, each built through getCityServer.
     */
    fun supportCities(): List<CityServer> = cities.keys.map { getCityServer(it) }

    /**
     * Custom getters recompute the address on each read, unlike a stored val.
     */
    val DELIVERY_SCOPE: String get() = url("/delivery/scopes")
    val feedback: String get() = url("/feedback")

    fun getInviteInfoUrl() = url("/invites")
    fun commitCommentUrl() = url("/comments")
    fun cartListUrl() = url("/cart")
    fun cartProductUrl() = url("/cart/add")
    fun cartItemUrl() = url("/cart/reduce")
    fun removeCartItemUrl() = url("/cart/remove")
    fun clearCartUrl() = url("/cart/clear")
    fun updateCartNumsUrl() = url("/cart/counts")
    fun validateSelectedUrl() = url("/cart/validate")
    /**
     * Singular /delivery/scope, unlike DELIVERY_SCOPE's /delivery/scopes.
     */
    fun deliveryScopeUrl() = url("/delivery/scope")
    fun getHongbaoGoodsUrl() = url("/redpackets/goods")
    fun getCheckHongbaoGoodsUrl() = url("/redpackets/goods/check")
    fun getPlaceHongbaoGoodsOrderUrl() = url("/redpackets/orders")
    fun getHongbaoListUrl() = url("/redpackets")
    fun getReceiveHongbaoUrl() = url("/redpackets/send")
    fun getCheckHongbaoOrderUrl() = url("/redpackets/redeem/check")
    fun getSubmitGoodsOrderUrl() = url("/redpackets/redeem")

    /**
     * Reached as ApiConstants.ApiUrls; separate from the top-level ApiUrls object of the same
     * package, whose goodsListUrl gives a different path.
     */
    object ApiUrls {
        val AD_URL: String get() = url("/ads")
        val AVATAR_UPLOAD_URL: String get() = url("/upload")

        fun homePageUrl() = url("/pages/home")
        fun pageUrl() = url("/pages")
        fun salePageUrl() = url("/pages/sale")
        fun goodsListUrl() = url("/goods/list")
        // goodsDetailsUrl, getGoodsDetailsUrl and goodsListUrl all resolve to /goods/list, so
        // changing one leaves the others as they are.
        fun goodsDetailsUrl() = url("/goods/list")
        fun getGoodsDetailsUrl() = url("/goods/list")
        fun discountGoodsUrl() = url("/discounts/goods")
        fun limitTimeDiscountUrl() = url("/discounts")
        // Same path as limitTimeDiscountUrl.
        fun getLtdPageUrl() = url("/discounts")
        fun todayRecommendUrl() = url("/goods/today")
        fun searchGoodsUrl() = url("/goods/search")
        // getSearchGoodsUrl, searchGoodsUrl and searchUrl share /goods/search.
        fun getSearchGoodsUrl() = url("/goods/search")
        fun searchUrl() = url("/goods/search")
        fun categoryListUrl() = url("/categories")
        fun hotKeywordsUrl() = url("/search/hot")
        fun keywordTemplatesUrl() = url("/search/suggest")
        fun getGoodsDetailUrl() = url("/goods/detail")
        fun getCheckStockUrl() = url("/goods/stock")
        // Same /comments path as the outer commitCommentUrl.
        fun getCommentsUrl() = url("/comments")
        fun getAddressListUrl() = url("/addresses")
        // Shares /addresses with getAddressListUrl.
        fun addAddressUrl() = url("/addresses")
        fun updateAddressUrl() = url("/addresses/update")
        fun getSetDefaultAddressUrl() = url("/addresses/default")
        fun getDeleteAddressUrl() = url("/addresses/delete")
        fun getOrderCheckInfoUrl() = url("/orders/check")
        fun getSubmitCouponOrderUrl() = url("/orders")
        fun getSubmitOrderUrl() = url("/orders/gift")
        fun getCouponsUrl() = url("/coupons")
        fun getPayDataUrl() = url("/pay/alipay")
        fun getWechatPayUrl() = url("/pay/wechat")
        fun getPayConfirmUrl() = url("/pay/balance")
        fun payRateUrl() = url("/pay/rate")
        fun orderGroupsUrl() = url("/invoices/orders")
        fun submitInvoiceUrl() = url("/invoices")
        // Same path as submitInvoiceUrl.
        fun invoiceListUrl() = url("/invoices")
        fun resendInvoiceUrl() = url("/invoices/resend")
        fun ticketOrdersUrl() = url("/invoices/linked-orders")
    }
}
