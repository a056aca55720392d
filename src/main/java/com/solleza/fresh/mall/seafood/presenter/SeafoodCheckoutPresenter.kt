/*
 * Runs the checkout for a seafood red packet order. It loads the user's addresses, validates the
 * red packet, checks stock for a chosen address and its carts, and submits the order. Each method
 * makes one request on a new AddressApi, HongbaoOrderApi or GoodsApi. It sends the result to the
 * matching CheckoutView method, and every failure message goes to onResult. The presenter stores
 * nothing between calls, so the address, carts, red packet number and warehouse id are passed in
 * each time. No order of calls is enforced here, so it is up to the view to check stock before it
 * submits.
 */
package com.solleza.fresh.mall.seafood.presenter

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.address.AddressApi
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.goods.GoodsApi
import com.solleza.fresh.mall.seafood.HongbaoOrderApi

/**
 * @description 海鲜红包的提交
 */
class SeafoodCheckoutPresenter(iView: CheckoutView) : ValueHolder<SeafoodCheckoutPresenter.CheckoutView>(iView) {


    /**
     * The view receives addresses, the check result, the stock result and the created order
     * through this interface. showStockResult also returns the address that was checked.
     */
    interface CheckoutView : StringCallback {
        fun showOrder(data: GoodsOrder)

        fun showCheckInfo(data: OrderCheckInfo)

        fun showAddresses(data: List<Address>)

        fun showStockResult(isStockEnough: Boolean, address: Address)
    }

    fun loadAddresses() {

        AddressApi().getAddressList(object : ModelCallback<List<Address>> {
            override fun onFailure(message: String) {
                value.onResult(message)
            }

            override fun onSuccess(data: List<Address>) {
                value.showAddresses(data)
            }

        })

    }

    /**
     * Validates the red packet with warehouse id and scope type before submitting. The result goes to
     * showCheckInfo.
     */
    fun checkHongbao(warehouseId: Int, hongbaoNo: String, scopeType: Int) {

        HongbaoOrderApi().checkHongbaoOrder(warehouseId, hongbaoNo, scopeType, object : ModelCallback<OrderCheckInfo> {
            override fun onFailure(message: String) {
                value.onResult(message)
            }

            override fun onSuccess(data: OrderCheckInfo) {
                value.showCheckInfo(data)
            }

        })
    }


    /**
     * 提交订单
     */
    fun submitOrder(addressId: Int, expectDeliverTime: String, immediateDeliver: Boolean, hongbaoNo: String, warehouseId: Int, remark: String) {
        // All six values are passed through unchanged. The created GoodsOrder goes to showOrder.
        HongbaoOrderApi().submitGoodsOrder(addressId, expectDeliverTime, immediateDeliver, hongbaoNo, warehouseId, remark, object : ModelCallback<GoodsOrder> {
            override fun onSuccess(data: GoodsOrder) {
                value.showOrder(data)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * 检测库存
     */
    fun checkStock(address: Address, carts: List<Cart>) {
        GoodsApi().checkStock(address, carts, object : ModelCallback<String> {
            override fun onSuccess(data: String) {
                // The response is parsed as a JSON object that maps goods id strings to stock
                // counts.
                val stocks = JSON.parseObject(data)
                var isStockEnough = true
                for (cart in carts) {
                    // Goods ids are turned into strings because the JSON keys are strings. A cart
                    // whose id is not in the response counts as out of stock.
                    if (stocks.containsKey(cart.goodsId.toString())) {

                        val stock = stocks[cart.goodsId.toString()] as Int
                        // Stock counts as short when the quantity equals or exceeds the stock. For
                        // example, goodsNum 3 with stock 3 sets the flag to false, while goodsNum
                        // 2 leaves it true. A single short cart is enough to make the whole result
                        // false.
                        if (cart.goodsNum >= stock) {
                            isStockEnough = false
                        }
                    } else {
                        isStockEnough = false
                    }

                }

                // The address passed to checkStock is handed back, so the view knows which address
                // the stock result applies to.
                value.showStockResult(isStockEnough, address)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

}
