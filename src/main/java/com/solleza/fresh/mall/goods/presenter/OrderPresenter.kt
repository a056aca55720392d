/*
 * Drives checkout: loading addresses, checking stock, fetching order check info with coupon and
 * gift numbers, submitting with or without a coupon, and paying by balance, by raw pay data or by
 * a PayReq. Each method makes one asynchronous call on a new AddressApi, GoodsApi or OrderPayApi
 * and reports through the OrderView held as value. Most failures go to the shared onResult. Both
 * submit methods instead send failures to onSubmitFailed, so the view can handle a rejected order
 * on its own. No call order is enforced here; each method receives everything it needs as
 * arguments.
 */
package com.solleza.fresh.mall.goods.presenter

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.address.AddressApi
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.goods.GoodsApi
import com.solleza.fresh.mall.pay.OrderPayApi
import com.tencent.mm.opensdk.modelpay.PayReq

class OrderPresenter(iView: OrderView) : ValueHolder<OrderPresenter.OrderView>(iView) {
    fun loadAddresses() {
        AddressApi().getAddressList(object : ModelCallback<List<Address>> {
            override fun onSuccess(data: List<Address>) {
                value.onAddressesLoaded(data)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }

        })
    }

    /**
     * The server data is a JSON object that maps each goodsId, as a string key, to its available
     * stock. One cart missing from the map, or asking for more than its stock, fails the whole
     * check. For example, {"7":5,"9":1} with carts 7×3 and 9×2 gives false because 2 > 1. An empty
     * carts list gives true.
     */
    fun checkStock(address: Address, carts: List<Cart>) {
        GoodsApi().checkStock(address, carts, object : ModelCallback<String> {
            override fun onSuccess(data: String) {
                val stockResult: JSONObject = JSON.parseObject(data)

                var hasOutofStock: Boolean = false
                for (cart in carts) {
                    if (stockResult.containsKey("${cart.goodsId}")) {
                        val stockValue = stockResult.get("${cart.goodsId}")
                        val stock = stockValue as Int
                        if (cart.goodsNum > stock) {
                            hasOutofStock = true
                        }

                    } else {
                        // A goods id that has no entry in the result counts as out of stock.
                        hasOutofStock = true
                    }

                }


                // The address is passed back unchanged, so the view knows which address the result
                // belongs to.
                value.onStockChecked(!hasOutofStock, address)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }

        })
    }

    /**
     * Sends the carts, coupon number, gift number, warehouse and scope type in one request and
     * passes the server's OrderCheckInfo to the view unchanged.
     */
    fun checkOrder(carts: List<Cart>, couponNo: String, giftNo: String, warehouseId: Int, scopeType: Int) {
        GoodsApi().getOrderCheckInfo(carts, couponNo, giftNo, warehouseId, scopeType, object : ModelCallback<OrderCheckInfo> {
            override fun onSuccess(data: OrderCheckInfo) {
                value.onOrderChecked(data)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }

        })

    }

    /**
     * The pay data comes back as a raw string and is handed to onPayInfoLoaded without parsing.
     */
    fun requestPayment(orderNo: String) {
        OrderPayApi().requestPayData(orderNo, object : ModelCallback<String> {
            override fun onSuccess(data: String) {
                value.onPayInfoLoaded(data)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }

        })
    }

    /**
     * The arguments are reordered for GoodsApi.submitOrder, with carts moved to third place, so
     * check positions carefully when changing either signature.
     */
    fun submitOrder(addressId: Int, remark: String, immediateShip: Boolean, expectDeliverTime: String, warehouseId: Int, carts: List<Cart>, giftNo: String) {
        GoodsApi().submitOrder(addressId, remark, carts, immediateShip, expectDeliverTime, warehouseId, giftNo, object : ModelCallback<GoodsOrder> {
            override fun onSuccess(data: GoodsOrder) {
                value.createOrderCartSuccess(data)
            }

            override fun onFailure(message: String) {
                value.onSubmitFailed(message)
            }
        })


    }

    /**
     * As with submitOrder, carts move to fourth place in the GoodsApi call, and useCoupon,
     * couponNo and userCouponId are all forwarded. Success goes to the same
     * createOrderCartSuccess.
     */
    fun submitOrderWithCoupon(addressId: Int, useCoupon: Boolean, remark: String, couponNo: String, userCouponId: Int, immediateShip: Boolean, expectDeliverTime: String, warehouseId: Int, carts: List<Cart>) {

        GoodsApi().submitCouponOrder(addressId, useCoupon, remark, carts, couponNo, userCouponId, immediateShip, expectDeliverTime, warehouseId, object : ModelCallback<GoodsOrder> {
            override fun onSuccess(data: GoodsOrder) {
                value.createOrderCartSuccess(data)
            }

            override fun onFailure(message: String) {
                value.onSubmitFailed(message)
            }
        })


    }

    fun payByBalance(orderNo: String) {
        // Success carries no data. The view only learns that the call completed through
        // payByBalanceSuccess.
        OrderPayApi().requestPayConfirm(orderNo, object : ActionCallback {
            override fun onSuccess() {
                value.payByBalanceSuccess()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }


    interface OrderView : StringCallback {
        fun createOrderCartSuccess(order: GoodsOrder)
        fun onOrderChecked(info: OrderCheckInfo)
        fun onWechatPayReady(payReq: PayReq)
        fun onAddressesLoaded(addresses: List<Address>)
        fun onStockChecked(inStock: Boolean, address: Address)
        fun onSubmitFailed(message: String)
        fun onPayInfoLoaded(payInfo: String)
        fun payByBalanceSuccess()
    }

    /**
     * The PayReq is handed to onWechatPayReady as is; sending it on is left to the view. A null
     * failure message is passed to onResult unchanged.
     */
    fun requestWechatPay(orderNo: String) {
        OrderPayApi().requestWechatPay(orderNo, object : ModelCallback<PayReq> {
            override fun onSuccess(data: PayReq) {
                value.onWechatPayReady(data)
            }

            override fun onFailure(message: String?) {
                value.onResult(message)
            }

        })
    }

}
