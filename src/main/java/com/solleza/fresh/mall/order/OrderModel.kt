/*
 * Wraps the order endpoints as asynchronous calls. Each method builds a LinkedHashMap of
 * parameters, sends it through the shared VolleyClient singleton and turns the reply into a typed
 * result on the given ModelCallback. The three list queries all use the order list URL and differ
 * only in which of orderStatus, limit, offset and searchKey they send. A list reply with null data
 * becomes an empty list rather than a failure. Detail and delivery replies are parsed into single
 * objects with fastjson, while cancel and confirm only return the order number. Every failure
 * passes on the message alone and drops the code.
 */
package com.solleza.fresh.mall.order

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.DeliveryInfo
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.api.ApiUrls
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

/**
 * Has no fields, so each method stands alone and reports back only through its callback; the
 * presenters create a new instance for every request.
 */
class OrderModel {

    /**
     * 加载订单
     */
    fun loadOrderPage(offset : Int, modelCallback: ModelCallback<List<GoodsOrder>>){

        // The page size is fixed at 10. With offset 20 the request asks for up to 10 orders
        // starting at position 20, and the following page would use offset 30.
        val params = LinkedHashMap<String,Any>()
        params.put("limit", 10)
        params.put("offset", offset)

        VolleyClient.getInstance().getSigned(ApiUrls.orderListUrl(), params, object : ResponseListenerAdapter(){
            // The adapter's own onSuccess runs first. The let block then runs on its Unit result,
            // so parsing always follows the base handling.
            override fun onSuccess(response: VolleyResponse) : Unit = super.onSuccess(response).let {
                // Starts as an empty list so that a reply without data still reports success, with
                // zero orders.
                var orders : List<GoodsOrder> = ArrayList()
                if (response.data != null){
                    orders =  JSON.parseArray(response.data, GoodsOrder::class.java)
                }

                modelCallback.onSuccess(orders)
            }

            override fun onFailure(code: Int, msg: String) : Unit  = super.onFailure(code, msg).let {
                modelCallback.onFailure(msg)
            }
        })
    }

    /**
     * 获取配送信息
     */
    fun getDeliveryInfo(orderNo : String, modelCallback: ModelCallback<DeliveryInfo>){
        val params = LinkedHashMap<String,Any>(1)
        params.put("orderNo", orderNo)

        // Unlike the other order calls, this one uses the unsigned get.
        VolleyClient.getInstance().get(ApiUrls.deliveryInfoUrl(), params, object : ResponseListenerAdapter(){
            override fun onSuccess(response: VolleyResponse) : Unit = super.onSuccess(response).let {
                // A missing data body is reported as a failure with a fixed message, so onSuccess
                // never receives a null DeliveryInfo.
                if (response.data == null){
                    modelCallback.onFailure("没有配送信息")
                } else {
                    val deliveryInfo = JSON.parseObject(response.data, DeliveryInfo::class.java)
                    modelCallback.onSuccess(deliveryInfo)
                }
            }

            override fun onFailure(code: Int, msg: String) : Unit  = super.onFailure(code, msg).let {
                modelCallback.onFailure(msg)
            }

        })
    }

    /**
     * 搜索订单
     */
    fun searchOrders(status : String, key : String, modelCallback: ModelCallback<List<GoodsOrder>>){
        val params = LinkedHashMap<String,Any>()
        // An empty status leaves out the orderStatus filter entirely. For example, status "" and
        // key "milk" send only limit=100, offset=0 and searchKey=milk, which searches across all
        // statuses.
        if (status.length > 0) {
            params.put("orderStatus", status)
        }
        // A search always returns a single window of at most 100 matches starting at 0, and no
        // later offset is ever requested.
        params.put("limit", 100)
        params.put("offset", 0)
        params.put("searchKey", key)

        VolleyClient.getInstance().getSigned(ApiUrls.orderListUrl(), params, object : ResponseListenerAdapter(){
            override fun onSuccess(response: VolleyResponse) : Unit = super.onSuccess(response).let {
                var orders = emptyList<GoodsOrder>()
                if (response.data != null) {
                    orders = JSON.parseArray(response.data, GoodsOrder::class.java)

                }
                modelCallback.onSuccess(orders)

            }

            override fun onFailure(code: Int, msg: String) : Unit  = super.onFailure(code, msg).let {
                modelCallback.onFailure(msg)
            }
        })
    }

    /**
     * 加载订单明细
     */
    fun getOrderDetail(orderNo : String, modelCallback: ModelCallback<GoodsOrder>){
        val params = LinkedHashMap<String,Any>(1)
        params.put("orderNo", orderNo)

        VolleyClient.getInstance().getSigned(ApiUrls.orderDetailUrl(), params, object : ResponseListenerAdapter(){
            // This override and the ones below replace the adapter callbacks outright without
            // calling super, unlike the list queries.
            override fun onSuccess(response: VolleyResponse) {
                val order = JSON.parseObject(response.data, GoodsOrder::class.java)
                modelCallback.onSuccess(order)
            }

            override fun onFailure(code: Int, msg: String) {
                modelCallback.onFailure(msg)
            }
        })
    }

    /**
     * 取消订单
     */
    fun cancelOrder(orderNo: String, reason : String, modelCallback: ModelCallback<String>){
        val params = LinkedHashMap<String,Any>(2)
        params.put("orderNo", orderNo)
        // The reason is sent exactly as given; both presenters pass an empty string.
        params.put("reason", reason)

        VolleyClient.getInstance().postSigned(ApiUrls.cancelOrderUrl(), params, object : ResponseListenerAdapter(){
            override fun onSuccess(response: VolleyResponse) {
                // The response body is ignored. Success hands back the order number that was sent,
                // so the caller knows which order changed.
                modelCallback.onSuccess(orderNo)
            }

            override fun onFailure(code: Int, msg: String) {
                modelCallback.onFailure(msg)
            }
        })
    }

    /**
     * 确认收货
     */
    fun confirmReceipt(orderNo : String, modelCallback: ModelCallback<String>){
        val params = LinkedHashMap<String,Any>(1)
        params.put("orderNo", orderNo)

        VolleyClient.getInstance().postSigned(ApiUrls.confirmReceiptUrl(), params, object : ResponseListenerAdapter(){
            override fun onSuccess(response: VolleyResponse) {
                // As with cancelOrder, the order number sent is the success value, not anything
                // read from the reply.
                modelCallback.onSuccess(orderNo)
            }

            override fun onFailure(code: Int, msg: String) {
                modelCallback.onFailure(msg)
            }
        })
    }

    /**
     * Fetches up to 1000 orders of one status in a single request from offset 0, with no paging.
     */
    fun loadOrdersByStatus(status : String, modelCallback: ModelCallback<List<GoodsOrder>>){

        val params = LinkedHashMap<String,Any>()
        params.put("orderStatus", status)
        params.put("limit", 1000)
        params.put("offset", 0)

        VolleyClient.getInstance().getSigned(ApiUrls.orderListUrl(), params, object : ResponseListenerAdapter(){
            override fun onSuccess(response: VolleyResponse)  : Unit  = super.onSuccess(response).let {
                var orders = emptyList<GoodsOrder>()
                if (response.data != null) {
                    orders =  JSON.parseArray(response.data, GoodsOrder::class.java)
                }
                modelCallback.onSuccess(orders)
            }

            override fun onFailure(code: Int, msg: String) : Unit  = super.onFailure(code, msg).let {
                modelCallback.onFailure(msg)
            }

        })
    }
}
