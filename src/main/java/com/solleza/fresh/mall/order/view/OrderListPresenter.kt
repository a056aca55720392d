/*
 * Drives an order list screen. Paged loading, search, status lists, payment, cancellation and the
 * other order actions each run as one asynchronous request through a new OrderModel or
 * OrderPayApi. The outcome is passed to the held OrderListView. The three list loaders report
 * through different view methods: showOrders, showSearchResults and showStatusOrders. This lets
 * the view tell a page, a search result and a status list apart. Every failure reaches the view
 * through onResult as message text.
 */
package com.solleza.fresh.mall.order.view

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.order.OrderModel
import com.solleza.fresh.mall.pay.OrderPayApi
import com.tencent.mm.opensdk.modelpay.PayReq

class OrderListPresenter(view: OrderListView) : ValueHolder<OrderListPresenter.OrderListView>(view) {

    /**
     * The pay data string goes to showOrderInfo unparsed, just as in the detail presenter.
     */
    fun loadOrderInfo(orderNo : String){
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
     * 加载全部订单
     */
    fun loadOrderPage(offset : Int) {
        // OrderModel fixes the page size at 10, so offset moves in steps of ten. Each page is
        // delivered on its own through showOrders, and the view is left to combine pages.
        OrderModel().loadOrderPage(offset, object : ModelCallback<List<GoodsOrder>> {
            override fun onSuccess(orders: List<GoodsOrder>) {
                value.showOrders(orders)
            }

            override fun onFailure(s: String) {
                value.onResult(s)
            }

        })
    }

    /**
     * 搜索订单
     */
    fun searchOrders(orderStatus : String, key : String){
        // An empty orderStatus searches every status. Results are capped at 100 by OrderModel.
        OrderModel().searchOrders(orderStatus, key, object : ModelCallback<List<GoodsOrder>> {
            override fun onSuccess(orders: List<GoodsOrder>) {
                value.showSearchResults(orders)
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
        // Only passes the WeChat PayReq on to the view; nothing in it is read here.
        OrderPayApi().requestWechatPay(orderNo, object: ModelCallback<PayReq>{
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
        // Success carries no data, so the view only learns that the balance payment was confirmed.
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
     * The callback captures status and passes it back with the list. If several status requests
     * overlap, the view can still match each reply to the status it asked for.
     */
    fun loadOrdersByStatus(status : String){
        OrderModel().loadOrdersByStatus(status, object : ModelCallback<List<GoodsOrder>> {
            override fun onSuccess(orders: List<GoodsOrder>) {
                value.showStatusOrders(status, orders)
            }

            override fun onFailure(s: String) {
                value.onResult(s)
            }
        })
    }

    /**
     * 取消订单
     */
    fun cancelOrder(orderNo : String){
        // Uses the same empty reason as the detail screen; success returns the order number sent.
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
     * Extends StringCallback, whose onResult receives the failure message of every request made by
     * this presenter.
     */
    interface OrderListView : StringCallback {

        fun showOrders(orders : List<GoodsOrder>)

        fun showSearchResults(orders : List<GoodsOrder>)

        fun showStatusOrders(status : String, orders : List<GoodsOrder>)

        fun showPayRequest(payReq : PayReq)

        fun onConfirmSuccess()

        fun onOrderDeleted(orderNo : String)

        fun onCancelApplied(orderNo : String)

        fun showOrderInfo(orderInfo : String)
    }

}
