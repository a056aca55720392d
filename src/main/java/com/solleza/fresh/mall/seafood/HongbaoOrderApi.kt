/*
 * Wraps the server calls for receiving, listing, checking and ordering Hongbao items. Each public
 * method builds a parameter map and sends it through the shared VolleyClient instance as a GET, a
 * form POST or a JSON POST. It also wraps the caller's callback in a nested
 * ResponseListenerAdapter subclass. On success that subclass parses response.data with fastjson
 * into the model type and forwards it; on failure the caller gets only the message, not the code.
 * Each override calls super before reaching the caller's callback.
 */
package com.solleza.fresh.mall.seafood

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.HBGoods
import com.solleza.fresh.mall.baen.HBOrder
import com.solleza.fresh.mall.baen.Hongbao
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class HongbaoOrderApi {

    /**
     * Reports success without reading response.data.
     */
    class ReceiveHongbaoCallback(private val callback: ActionCallback) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            callback.onSuccess()
        }
    }

    fun receiveHongbao(hongbaoNo: String, quantity: Int, callback: ActionCallback) {
        // hongbaoNo is sent under the key redPacketNo, and linkedMapOf keeps the keys in insertion
        // order.
        val params = linkedMapOf<String, Any>(
                Pair("redPacketNo", hongbaoNo),
                Pair("quantity", quantity)
        )
        // Sent as form parameters through post, not as a JSON body.
        VolleyClient.getInstance().post(ApiConstants.getReceiveHongbaoUrl(), params, ReceiveHongbaoCallback(callback))
    }

    class HongbaoListCallback(private val callback: ModelCallback<List<Hongbao>>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // response.data is read as a JSON array of Hongbao objects.
            val list = JSON.parseArray(response.data, Hongbao::class.java)
            callback.onSuccess(list)
        }
    }


    /**
     * Requests a fixed window of offset 0 and limit 100, so only the first 100 entries are asked
     * for and no later page is ever requested.
     */
    fun loadHongbaos(modelCallback: ModelCallback<List<Hongbao>>) {
        val params = linkedMapOf<String, Any>(
                Pair("limit", 100),
                Pair("offset", 0)
        )
        VolleyClient.getInstance().get(
                ApiConstants.getHongbaoListUrl(),
                params,
                HongbaoListCallback(modelCallback)
        )
    }

    /**
     * 红包商品
     */
    class HBGoodsListCallback(private val callback: ModelCallback<List<HBGoods>>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val list = JSON.parseArray(response.data, HBGoods::class.java)
            callback.onSuccess(list)
        }
    }

    /**
     * Uses the same fixed window as loadHongbaos, but against the goods list URL, and parses
     * HBGoods.
     */
    fun loadHongbaoGoods(modelCallback: ModelCallback<List<HBGoods>>) {
        val params = linkedMapOf<String, Any>(
                Pair("limit", 100),
                Pair("offset", 0)
        )
        VolleyClient.getInstance().get(
                ApiConstants.getHongbaoGoodsUrl(),
                params,
                HBGoodsListCallback(modelCallback)
        )
    }

    class GoodsOrderCallback(private val callback: ModelCallback<GoodsOrder>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val order = JSON.parseObject(response.data, GoodsOrder::class.java)
            callback.onSuccess(order)
        }
    }

    /**
     * Unlike the other calls, the parameters go out as a JSON string body via postJson. Because
     * hashMapOf is used, the key order in that body is not fixed. hongbaoNo is again sent as
     * redPacketNo.
     */
    fun submitGoodsOrder(addressId: Int, expectDeliverTime: String, immediateDeliver: Boolean,
                         hongbaoNo: String, warehouseId: Int, remark: String, modelCallback: ModelCallback<GoodsOrder>) {
        val params = hashMapOf<String, Any>(
                Pair("addressId", addressId),
                Pair("immediateDeliver", immediateDeliver),
                Pair("expectDeliverTime", expectDeliverTime),
                Pair("remark", remark),
                Pair("warehouseId", warehouseId),
                Pair("redPacketNo", hongbaoNo)
        )
        VolleyClient.getInstance().postJson(ApiConstants.getSubmitGoodsOrderUrl(), JSON.toJSONString(params), GoodsOrderCallback(modelCallback))
    }

    /**
     * Behaves the same as CheckGoodsCallback: both parse response.data into OrderCheckInfo.
     */
    class CheckHongbaoCallback(private val callback: ModelCallback<OrderCheckInfo>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val checkInfo = JSON.parseObject(response.data, OrderCheckInfo::class.java)
            callback.onSuccess(checkInfo)
        }
    }

    /**
     * Sends warehouseId, redPacketNo and scopeType unchanged to the order check URL and yields
     * OrderCheckInfo.
     */
    fun checkHongbaoOrder(warehouseId: Int, hongbaoNo: String, scopeType: Int, modelCallback: ModelCallback<OrderCheckInfo>) {
        val params = linkedMapOf<String, Any>(
                Pair("warehouseId", warehouseId),
                Pair("redPacketNo", hongbaoNo),
                Pair("scopeType", scopeType)
        )
        VolleyClient.getInstance().get(ApiConstants.getCheckHongbaoOrderUrl(), params, CheckHongbaoCallback(modelCallback))
    }

    class CheckGoodsCallback(private val callback: ModelCallback<OrderCheckInfo>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val checkInfo = JSON.parseObject(response.data, OrderCheckInfo::class.java)
            callback.onSuccess(checkInfo)
        }
    }

    fun checkHongbaoGoods(redPacketGoodsId: Int, quantity: Int, userCouponId: Int, modelCallback: ModelCallback<OrderCheckInfo>) {
        val params = linkedMapOf<String,Any>(
                Pair("redPacketGoodsId", redPacketGoodsId),
                Pair("quantity", quantity)
        )
        // A userCouponId of 0 means the key is left out. For example, (5, 2, 0) sends only
        // redPacketGoodsId=5 and quantity=2, while (5, 2, 9) also sends userCouponId=9.
        if(userCouponId != 0){
            params["userCouponId"] = userCouponId
        }
        VolleyClient.getInstance().get(ApiConstants.getCheckHongbaoGoodsUrl(), params, CheckGoodsCallback(modelCallback))
    }

    class HBOrderCallback(private val callback: ModelCallback<HBOrder>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val order = JSON.parseObject(response.data, HBOrder::class.java)
            callback.onSuccess(order)
        }
    }

    /**
     * Takes the same parameters as checkHongbaoGoods, including the rule that a userCouponId of 0
     * is omitted, but posts them to the order URL and parses an HBOrder.
     */
    fun placeHongbaoGoodsOrder(redPacketGoodsId: Int, quantity: Int, userCouponId: Int, modelCallback: ModelCallback<HBOrder>) {
        val params = linkedMapOf<String,Any>(
                Pair("redPacketGoodsId", redPacketGoodsId),
                Pair("quantity", quantity)
        )
        if(userCouponId != 0){
            params["userCouponId"] = userCouponId
        }
        VolleyClient.getInstance().post(ApiConstants.getPlaceHongbaoGoodsOrderUrl(), params, HBOrderCallback(modelCallback))
    }
}
