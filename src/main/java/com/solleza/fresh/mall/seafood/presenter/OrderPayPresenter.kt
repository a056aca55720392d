/*
 * Wraps the calls for ordering red packet goods and paying for an order on behalf of one
 * OrderPayView. Each method creates a new HongbaoOrderApi or OrderPayApi, makes one request, and
 * passes the callback result to the matching view method. In most methods a failure message goes
 * to onResult, which the view gets through StringCallback. The presenter keeps no state of its own
 * apart from the view it holds as value, so the order number for the three payment methods must be
 * supplied by the caller each time.
 */
package com.solleza.fresh.mall.seafood.presenter

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.HBOrder
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.pay.OrderPayApi
import com.solleza.fresh.mall.seafood.HongbaoOrderApi
import com.tencent.mm.opensdk.modelpay.PayReq

class OrderPayPresenter(iView: OrderPayView) : ValueHolder<OrderPayPresenter.OrderPayView>(iView) {
    /**
     * Every result comes back through this interface. The view must handle the data of each
     * successful call as well as the failure messages.
     */
    interface OrderPayView : StringCallback {
        fun showHbOrder(data: HBOrder)

        fun showCheckInfo(data: OrderCheckInfo)

        fun showPayRequest(data: PayReq)

        fun showOrderInfo(data: String)

        fun onConfirmed()
    }


    /**
     * 生成订单信息
     */
    fun loadHbOrder(redPacketGoodsId: Int, quantity: Int, userCouponId: Int) {
        // Takes the same three arguments as loadCheckInfo, so both requests describe the same red
        // packet goods, quantity and coupon.
        HongbaoOrderApi().placeHongbaoGoodsOrder(redPacketGoodsId, quantity, userCouponId, object : ModelCallback<HBOrder> {
            override fun onSuccess(data: HBOrder) {
                value.showHbOrder(data)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })

    }

    fun loadCheckInfo(redPacketGoodsId: Int, quantity: Int, userCouponId: Int) {

        HongbaoOrderApi().checkHongbaoGoods(redPacketGoodsId, quantity, userCouponId, object : ModelCallback<OrderCheckInfo> {
            override fun onSuccess(data: OrderCheckInfo) {
                value.showCheckInfo(data)
            }

            override fun onFailure(message: String) {
            }

        })

    }


    /**
     * 请求订单信息
     */
    fun fetchOrderInfo(orderNo: String) {
        // Fetches the pay data for the order number and passes the returned string unchanged to
        // showOrderInfo.
        OrderPayApi().requestPayData(orderNo, object : ModelCallback<String> {
            override fun onSuccess(orderInfo: String) {
                value.showOrderInfo(orderInfo)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }


    /**
     * 微信支付
     */
    fun pay(orderNo: String) {
        // Requests a WeChat pay request for the order. The view receives the PayReq and is then
        // responsible for sending it to the payment SDK.
        OrderPayApi().requestWechatPay(orderNo, object : ModelCallback<PayReq> {
            override fun onSuccess(payReq: PayReq) {
                value.showPayRequest(payReq)
            }

            // This callback takes a nullable message, so a null message can reach onResult.
            override fun onFailure(s: String?) {
                value.onResult(s)
            }
        })
    }


    /**
     * 余额支付
     */
    fun payWithBalance(orderNo: String) {
        // Pays the order from the balance by order number. onConfirmed is reached only
        // when that call succeeds.
        OrderPayApi().requestPayConfirm(orderNo, object : ActionCallback {


            override fun onFailure(message: String) {
                value.onResult(message)
            }

            override fun onSuccess() {
                value.onConfirmed()
            }

        })
    }
}
