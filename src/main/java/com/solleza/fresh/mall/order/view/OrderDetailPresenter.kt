/*
 * Connects an order detail screen to the order and payment calls. Each method creates a new
 * OrderModel or OrderPayApi, starts a single request and sends the result to the held
 * OrderDetailView. Successes go to a method specific to the screen, such as showOrderDetail or
 * showPayRequest. Most failures go to the view's onResult as message text. The presenter keeps no
 * state besides the view, so its methods can be called in any order, and each reply is handled on
 * its own when it arrives.
 */
package com.solleza.fresh.mall.order.view

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.DeliveryInfo
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.order.OrderModel
import com.solleza.fresh.mall.pay.OrderPayApi
import com.tencent.mm.opensdk.modelpay.PayReq

/**
 * The view passed in is kept as value, and every forwarded result goes to it.
 */
class OrderDetailPresenter(view : OrderDetailView) : ValueHolder<OrderDetailPresenter.OrderDetailView>(view) {

    /**
     * 加载订单明细
     */
    fun loadOrderDetail(orderNo : String) {
        OrderModel().getOrderDetail(orderNo, object : ModelCallback<GoodsOrder> {
            override fun onSuccess(goodsOrder: GoodsOrder) {
                value.showOrderDetail(goodsOrder)
            }

            override fun onFailure(s: String) {
                value.onResult(s)
            }
        })
    }


    /**
     * 加载配送信息
     */
    fun loadDeliveryInfo(orderNo : String){
        // A delivery reply without data comes back from OrderModel as a failure and never as a
        // null DeliveryInfo.
        OrderModel().getDeliveryInfo(orderNo, object : ModelCallback<DeliveryInfo> {
            override fun onSuccess(deliveryInfo: DeliveryInfo) {
                value.showDeliveryInfo(deliveryInfo)
            }

            override fun onFailure(s: String?) {
            }
        })
    }

    /**
     * 取消订单
     */
    fun cancelOrder(orderNo : String){
        // Sends an empty cancellation reason. On success, the view receives the same order number
        // through onCancelApplied.
        OrderModel().cancelOrder(orderNo, "", object : ModelCallback<String>{
            override fun onSuccess(s: String) {
                value.onCancelApplied(s)
            }

            override fun onFailure(s: String) {
                value.onResult(s)
            }

        })
    }

    /**
     * 删除订单
     */
    fun deleteOrder(orderNo : String){

       OrderModel().confirmReceipt(orderNo, object : ModelCallback<String>{
            override fun onSuccess(s: String) {
                value.onOrderDeleted(s)
            }

            override fun onFailure(s: String) {
                value.onResult(s)
            }
        })

    }

    /**
     * 发起支付
     */
    fun requestPay(orderNo : String){
        // PayReq is the WeChat open SDK request type; the presenter only passes it on to
        // showPayRequest without reading it.
        OrderPayApi().requestWechatPay(orderNo, object : ModelCallback<PayReq>{
            override fun onSuccess(s: PayReq) {
                value.showPayRequest(s)
            }

            override fun onFailure(s: String?) {
                value.onResult(s)
            }
        })
    }

    /**
     * 余额支付
     */
    fun payWithBalance(orderNo : String){
        // A balance payment reports success with no data, so the view is told through
        // onConfirmSuccess with no argument.
        OrderPayApi().requestPayConfirm(orderNo, object : ActionCallback{
            override fun onSuccess() {
                value.onConfirmSuccess()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }

        })
    }

    /**
     * 加载订单信息
     */
    fun loadOrderInfo(orderNo : String){
        // The pay data arrives as a raw string and is passed to showOrderInfo without being
        // parsed.
        OrderPayApi().requestPayData(orderNo, object : ModelCallback<String> {
            override fun onSuccess(s: String) {
                value.showOrderInfo(s)
            }

            override fun onFailure(s: String) {
                value.onResult(s)
            }
        })
    }


    /**
     * Inherits onResult from StringCallback, which receives the failure message text from the
     * requests above.
     */
    interface OrderDetailView : StringCallback {
        fun showOrderDetail(order : GoodsOrder)
        fun showPayRequest(payReq : PayReq)

        fun onOrderDeleted(orderNo : String)

        fun onCancelApplied(orderNo : String)

        fun onConfirmSuccess()
        fun showOrderInfo(orderInfo : String)
        fun showDeliveryInfo(deliveryInfo: DeliveryInfo)
    }

}
