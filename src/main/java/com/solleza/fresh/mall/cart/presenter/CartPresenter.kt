/*
 * Connects the cart screen to CartModel and GoodsApi: each action starts a request on a fresh
 * CartModel and routes the result back to the CartView held by ValueHolder. Successful loads,
 * checks, removals and detail lookups go to the matching view method. Failures from clearing,
 * removing and detail lookups go to onResult. Failures from loading, checking and reducing are
 * dropped, and a reduced cart goes to CartManager rather than to the view.
 */
package com.solleza.fresh.mall.cart.presenter

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.goods.GoodsApi

class CartPresenter(iView: CartView) : ValueHolder<CartPresenter.CartView>(iView) {
    /**
     * Looked up through the holder each time a callback runs, instead of being copied at
     * construction.
     */
    private val view: CartView get() = value

    fun loadCartList() {
        CartModel().getCartList(object : ModelCallback<ArrayList<Cart>> {
            override fun onSuccess(carts: ArrayList<Cart>) {
                view.showCartList(carts)
            }

            override fun onFailure(message: String) {}
        })
    }

    fun reduceCartItem(goodsId: Int) {
        // No view method is called here; CartSaveCallback stores the returned cart in CartManager
        // and ignores failures.
        CartModel().reduceCartItem(goodsId = goodsId, callback = CartPresenter.CartSaveCallback())
    }

    fun checkSelected(carts: List<Cart>) {
        CartModel().validateSelected(carts, object : ModelCallback<List<String>> {
            override fun onSuccess(tips: List<String>) {
                view.showTips(tips)
            }

            override fun onFailure(message: String) {}
        })
    }

    fun clearCart() {
        CartModel().clearCart(object : ActionCallback {
            override fun onSuccess() {
                view.onClearSuccess()
            }

            override fun onFailure(message: String) {
                view.onResult(message)
            }
        })
    }

    fun removeItem(goodsId: Int) {
        CartModel().removeCartItem(goodsId, object : ModelCallback<Any> {
            override fun onSuccess(r: Any) {
                // Reports the goodsId passed in, not the value handed to the callback.
                view.onItemRemoved(goodsId)
            }

            override fun onFailure(message: String) {
                view.onResult(message)
            }
        })
    }

    fun loadGoodsDetails(carts: List<Cart>) {
        // Ids keep cart order with duplicates included, and an empty cart list still sends a
        // request with no ids.
        val goodsIds = ArrayList<Int>()
        for (cart in carts) {
            goodsIds.add(cart.goodsId)
        }

        GoodsApi().getGoodsDetails(
                ids = goodsIds,
                modelCallback = object : ModelCallback<List<GoodsDetail>> {
                    override fun onSuccess(goodsList: List<GoodsDetail>) {
                        view.showGoodsDetails(goodsList)
                    }

                    override fun onFailure(message: String) {
                        view.onResult(message)
                    }
                }
        )
    }

    private class CartSaveCallback() : ModelCallback<Cart> {

        override fun onSuccess(data: Cart) {
            CartManager.instance.updateCart(data)
        }

        override fun onFailure(message: String) {}
    }

    /**
     * onResult, which the presenter uses for failure messages, comes from StringCallback.
     */
    interface CartView : StringCallback {
        fun showCartList(carts: ArrayList<Cart>)
        fun showTips(tips: List<String>)
        fun onClearSuccess()
        fun showGoodsDetails(goodsList: List<GoodsDetail>)
        fun onItemRemoved(goodsId: Int)
    }
}
