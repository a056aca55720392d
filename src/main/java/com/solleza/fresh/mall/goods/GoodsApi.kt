/*
 * Wraps the goods and order endpoints. Each public method packs its arguments into a map, sends it
 * through the VolleyClient singleton and hands the reply to a private callback bound to the
 * caller's ModelCallback. Order submission and the order check build an itemList of
 * goodsId/quantity maps and post it as a JSON string. The other requests go as query parameters,
 * by get or, for coupons, goods detail and comments, by getSigned. Each callback first calls the
 * adapter's own method, then parses response.data with fastjson into the model type and forwards
 * it; failures forward only the message.
 */
package com.solleza.fresh.mall.goods

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.Comment
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.LtdPage
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import com.solleza.fresh.mall.pay.PayStringCallback

class GoodsApi {
    /**
     * giftNo is sent as giftCode; the body is posted as JSON, not form
     * fields.
     */
    fun submitOrder(addressId: Int, remark: String, carts: List<Cart>, immediateShip: Boolean, expectDeliverTime: String,
                    warehouseId: Int, giftNo: String, modelCallback: ModelCallback<GoodsOrder>) {

        // HashMap keeps no insertion order, so the posted JSON fields come out in no set order.
        val paramsMap = HashMap<String, Any>()
        paramsMap["addressId"] = addressId
        paramsMap["expectDeliverTime"] = expectDeliverTime
        paramsMap["remark"] = remark
        paramsMap["warehouseId"] = warehouseId
        paramsMap["giftCode"] = giftNo
        paramsMap["immediateDeliver"] = immediateShip
        // Each cart line becomes one goodsId/quantity entry, with quantity taken from goodsNum.
        // For example, carts (7, 2) and (9, 1) give itemList [{goodsId:7, quantity:2}, {goodsId:9,
        // quantity:1}]. Carts sharing a goodsId are not merged, and an empty cart list sends an
        // empty itemList.
        val listOfMap = ArrayList<Any>()
        for (cart in carts) {
            val map = HashMap<String, Any>()
            map["goodsId"] = cart.goodsId//商品的id
            map["quantity"] = cart.goodsNum//购买的数量
            listOfMap.add(map)
        }
        paramsMap["itemList"] = listOfMap

        // 打印submit order
        println(JSON.toJSONString(paramsMap))

        // SubmitOrderCallback parses the reply into a GoodsOrder for modelCallback.
        VolleyClient.getInstance().postJson(ApiConstants.ApiUrls.getSubmitOrderUrl(), JSON.toJSONString(paramsMap), SubmitOrderCallback(modelCallback))
    }

    /**
     * Builds the same body shape as submitOrder, but sends couponNo and userCouponId in place of
     * giftCode. These are sent as given, even when empty or zero.
     */
    fun submitCouponOrder(addressId: Int, useCoupon: Boolean, remark: String, carts: List<Cart>, couponNo: String,
                          userCouponId: Int, immediateShip: Boolean, expectDeliverTime: String, warehouseId: Int,
                          modelCallback: ModelCallback<GoodsOrder>) {

        val paramsMap = HashMap<String, Any>()
        paramsMap["addressId"] = addressId
        paramsMap["immediateDeliver"] = immediateShip
        paramsMap["expectDeliverTime"] = expectDeliverTime
        paramsMap["remark"] = remark
        paramsMap["warehouseId"] = warehouseId
        paramsMap["userCouponId"] = userCouponId
        paramsMap["couponNo"] = couponNo
        // Same per-cart mapping as in submitOrder: one entry per cart, quantity from goodsNum, no
        // merging of repeated goodsIds.
        val listOfMap = ArrayList<Any>()
        for (cart in carts) {
            val map = HashMap<String, Any>()
            map["goodsId"] = cart.goodsId
            map["quantity"] = cart.goodsNum
            listOfMap.add(map)
        }
        paramsMap["itemList"] = listOfMap

        println(JSON.toJSONString(paramsMap))

        // SubmitCouponOrderCallback parses the reply into a GoodsOrder.
        VolleyClient.getInstance().postJson(ApiConstants.ApiUrls.getSubmitCouponOrderUrl(), JSON.toJSONString(paramsMap), SubmitCouponOrderCallback(modelCallback))
    }

    /**
     * Sends an unsigned GET with no parameters, and PayStringCallback delivers the result to the
     * caller as a String.
     */
    fun getPayRate(modelCallback: ModelCallback<String>) {
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.payRateUrl(), null, PayStringCallback(modelCallback))
    }

    /**
     * Sends a signed GET with no parameters, and CouponsCallback turns the data array into a
     * Coupon list.
     */
    fun getCoupons(modelCallback: ModelCallback<List<Coupon>>) {
        VolleyClient.getInstance().getSigned(ApiConstants.ApiUrls.getCouponsUrl(), null, CouponsCallback(modelCallback))
    }

    /**
     * The query carries ltdId, and LtdPageCallback parses the reply into an LtdPage.
     */
    fun getLtdPage(ltdId: String, catId: Int, modelCallback: ModelCallback<LtdPage>) {
        val params = LinkedHashMap<String, Any>(3)
        params["ltdId"] = ltdId
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.getLtdPageUrl(), params, LtdPageCallback((modelCallback)))
    }

    /**
     * Sends a signed GET, and GoodsDetailCallback parses the reply into a single GoodsDetail.
     */
    fun getGoodsDetail(goodsId: Int, modelCallback: ModelCallback<GoodsDetail>) {
        val params = LinkedHashMap<String, Any>(2)
        // Values go as strings; warehouseId is the session's, as in the other goods requests.
        params["goodsId"] = goodsId.toString()
        params["warehouseId"] = SessionManager.getInstance().warehouseId.toString()
        VolleyClient.getInstance().getSigned(ApiConstants.ApiUrls.getGoodsDetailUrl(), params, GoodsDetailCallback(modelCallback))
    }

    /**
     * Posts the same itemList shape as order submission, plus couponNo, giftCode (from giftNo),
     * scopeType and warehouseId. OrderCheckInfoCallback parses the reply into an OrderCheckInfo.
     */
    fun getOrderCheckInfo(carts: List<Cart>, couponNo: String, giftNo: String, warehouseId: Int, scopeType: Int, modelCallback: ModelCallback<OrderCheckInfo>) {
        val listOfMap = ArrayList<Any>()
        for (cart in carts) {
            val map = HashMap<String, Any>()
            map["goodsId"] = cart.goodsId
            map["quantity"] = cart.goodsNum
            listOfMap.add(map)
        }

        // The initial capacity is only a sizing hint; five entries go in and the map grows as
        // needed.
        val params = LinkedHashMap<String, Any>(4)
        params["itemList"] = listOfMap
        params["couponNo"] = couponNo
        params["giftCode"] = giftNo
        params["scopeType"] = scopeType
        params["warehouseId"] = warehouseId
        VolleyClient.getInstance().postJson(ApiConstants.ApiUrls.getOrderCheckInfoUrl(), JSON.toJSONString(params), OrderCheckInfoCallback(modelCallback))
    }

    /**
     * The whole id list goes under the single key goodsIds[] in one unsigned GET; how VolleyClient
     * spreads a list into the query decides the URL form. The reply is parsed as a GoodsDetail
     * array.
     */
    fun getGoodsDetails(ids: List<Int>, modelCallback: ModelCallback<List<GoodsDetail>>) {
        val params = LinkedHashMap<String, Any>(1)
        params["goodsIds[]"] = ids
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.getGoodsDetailsUrl(), params, GoodsDetailListCallback(modelCallback))
    }

    /**
     * Sends goods ids only, without quantities, and takes the warehouse from the given address
     * rather than the session. Carts sharing a goodsId produce repeated ids.
     */
    fun checkStock(address: Address, carts: List<Cart>, onModelCallback: ModelCallback<String>) {
        val params = LinkedHashMap<String, Any>(1)
        val listOfGoodsIds = ArrayList<Any>()
        for (cart in carts) {
            listOfGoodsIds.add(cart.goodsId)
        }
        params["goodsIds[]"] = listOfGoodsIds
        params["warehouseId"] = address.warehouseId
        // CheckStockCallback hands the raw data string back without parsing.
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.getCheckStockUrl(), params, CheckStockCallback(onModelCallback))
    }

    /**
     * Asks for a fixed 100 comments per call, starting at the caller's offset; goodsId, searchType
     * and offset pass through unchanged in a signed GET.
     */
    fun getComments(goodsId: Int, searchType: Int, offset: Int, modelCallback: ModelCallback<List<Comment>>) {
        val params = LinkedHashMap<String, Any>(4)
        params["goodsId"] = goodsId
        params["searchType"] = searchType
        params["limit"] = 100
        params["offset"] = offset
        VolleyClient.getInstance().getSigned(ApiConstants.ApiUrls.getCommentsUrl(), params, CommentsCallback(modelCallback))
    }

    // 优惠券列表回调
    private class CouponsCallback internal constructor(private val callback: ModelCallback<List<Coupon>>) : ResponseListenerAdapter() {

        /**
         * A null data field yields an empty list rather than being handed to parseArray.
         */
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            var couponList: List<Coupon> = emptyList()
            if (response.data != null) {
                couponList = JSON.parseArray(response.data, Coupon::class.java)
            }
            callback.onSuccess(couponList)
        }

        /**
         * The numeric code reaches only the adapter's own handler; the caller's ModelCallback sees
         * just msg, as in every callback here.
         */
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    // 提交订单回调
    private class SubmitOrderCallback internal constructor(private val callback: ModelCallback<GoodsOrder>) : ResponseListenerAdapter() {

        /**
         * Whatever parseObject returns for data is forwarded as the GoodsOrder.
         */
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val order = JSON.parseObject(response.data,
                    GoodsOrder::class.java)
            callback.onSuccess(order)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    // 专题页回调
    private class LtdPageCallback internal constructor(private val callback: ModelCallback<LtdPage>) : ResponseListenerAdapter() {

        /**
         * data is parsed as one LtdPage object.
         */
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val ltdPage = JSON.parseObject(response.data, LtdPage::class.java)
            callback.onSuccess(ltdPage)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    //商品详情页回调
    private class GoodsDetailCallback internal constructor(private val callback: ModelCallback<GoodsDetail>) : ResponseListenerAdapter() {

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // data is parsed as a single GoodsDetail object, not an array.
            val detail = JSON.parseObject(response.data, GoodsDetail::class.java)
            callback.onSuccess(detail)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    //订单检查回调
    private class OrderCheckInfoCallback internal constructor(private val callback: ModelCallback<OrderCheckInfo>) : ResponseListenerAdapter() {
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // data is parsed as one OrderCheckInfo object.
            val orderCheckInfo = JSON.parseObject(response.data, OrderCheckInfo::class.java)
            callback.onSuccess(orderCheckInfo)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    //使用优惠券提交订单回调
    private class SubmitCouponOrderCallback internal constructor(private val callback: ModelCallback<GoodsOrder>) : ResponseListenerAdapter() {

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        /**
         * Parses the reply the same way as SubmitOrderCallback; only the two overrides are
         * declared in the other order.
         */
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val goodsOrder = JSON.parseObject(response.data, GoodsOrder::class.java)
            callback.onSuccess(goodsOrder)
        }
    }

    //商品详情列表回调
    private class GoodsDetailListCallback internal constructor(private val callback: ModelCallback<List<GoodsDetail>>) : ResponseListenerAdapter() {

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // data is parsed as a JSON array of GoodsDetail, matching the list of ids requested.
            val goodsDetails = JSON.parseArray(response.data,
                    GoodsDetail::class.java)
            callback.onSuccess(goodsDetails)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    private class CheckStockCallback internal constructor(private val callback: ModelCallback<String>) : ResponseListenerAdapter() {

        /**
         * The data string is forwarded as is, with no parsing.
         */
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            callback.onSuccess(response.data)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }

    //商品评论列表回调
    private class CommentsCallback internal constructor(private val callback: ModelCallback<List<Comment>>) : ResponseListenerAdapter() {

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // data is parsed as a JSON array of Comment.
            val comments = JSON.parseArray(response.data,
                    Comment::class.java)
            callback.onSuccess(comments)
        }

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }
    }
}
