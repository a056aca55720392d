/*
 * Delegates to ApiConstants for both the server address and the joining of paths, so it follows
 * the same system property, read on each call. Both city lookups are the same call and fall back
 * to 0591 for an unknown code.
 */
package com.solleza.fresh.mall.common.api

import com.solleza.fresh.mall.baen.CityServer

/**
 * The account, order and member URLs of the shop server, built like those of [ApiConstants].
 */
object ApiUrls {
    @JvmField
    val instance = this

    /** The base of the server's web pages. */
    fun getBaseUrl() = ApiConstants.baseUrl()

    private fun url(path: String) = ApiConstants.url(path)

    fun cityDefault(code: String?): CityServer = ApiConstants.getCityServer(code)
    fun cityByAreaCode(code: String?): CityServer = ApiConstants.getCityServer(code)

    fun cityServersUrl() = url("/cities")
    fun verifyCodeUrl() = url("/user/sms-code")
    fun phoneLoginUrl() = url("/user/login")
    fun registerUrl() = url("/user/register")
    fun checkBindingUrl() = url("/user/wechat/bound")
    fun thirdPartyLoginUrl() = url("/user/wechat/login")
    fun tokenLoginUrl() = url("/user/token-login")
    fun logoutUrl() = url("/user/logout")
    fun bindPhoneUrl() = url("/user/phone")
    fun updateUserInfoUrl() = url("/user/profile")
    fun userRelatedInfoUrl() = url("/user/summary")
    fun checkUpdateUrl() = url("/user/push-channel")
    fun appInfoUrl() = url("/app/info")
    fun collectGoodsUrl() = url("/favorites/add")
    fun cancelCollectGoodsUrl() = url("/favorites/remove")
    /**
     * Resolves to /favorites, while ApiConstants.ApiUrls.goodsListUrl gives /goods/list.
     */
    fun goodsListUrl() = url("/favorites")
    fun recommendedGoodsUrl() = url("/goods/frequent")
    fun orderListUrl() = url("/orders")
    fun orderDetailUrl() = url("/orders/detail")
    fun cancelOrderUrl() = url("/orders/cancel")
    fun confirmReceiptUrl() = url("/orders/confirm")
    fun deliveryInfoUrl() = url("/orders/delivery")
    fun deliveryScopeUrl() = url("/delivery/scope")
    /**
     * updatePlace and deliveryScopeUrl give the same address, which also matches
     * ApiConstants.deliveryScopeUrl.
     */
    fun updatePlace() = url("/delivery/scope")
    fun memberSets() = url("/member/combos")
    fun rechargeOrderUrl() = url("/recharge/orders")
    fun memberDetailUrl() = url("/member")
    fun transactionDetailsUrl() = url("/transactions")
    fun couponsUrl() = url("/member/coupons")
    fun exchangeCouponUrl() = url("/member/coupons/claim")
    fun giftByCodeUrl() = url("/gifts/redeem")
    fun giftsUrl() = url("/gifts")
}
