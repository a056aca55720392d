/*
 * Connects a goods-detail screen to three back ends: GoodsApi for details, MallApi for favorites
 * and CartModel for cart changes. Each method starts one asynchronous call on a new API object. On
 * success it calls the matching GoodsDetailView method, and every failure message goes to onResult
 * from StringCallback. The three cart methods also update the CartManager singleton before they
 * notify the view, so code that reads CartManager sees the server's result.
 */
package com.solleza.fresh.mall.goods.presenter

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.goods.GoodsApi
import com.solleza.fresh.mall.main.MallApi

class GoodsDetailPresenter(iView: GoodsDetailView) : ValueHolder<GoodsDetailPresenter.GoodsDetailView>(iView) {

    /**
     * Each method matches exactly one presenter call; errors from all of them go to onResult
     * instead.
     */
    interface GoodsDetailView : StringCallback {
        fun onCartUpdated()
        fun onCartAdded(cart: Cart)
        fun onDetailLoaded(goodsDetail: GoodsDetail)
        fun onDetailsLoaded(goods: List<GoodsDetail>)
        fun onFavorited()
        fun onCartCleared()
        fun onFavoriteRemoved()
    }

    /**
     * The batch form of loadGoodsDetail: all ids go in one request, and the whole list comes back
     * through onDetailsLoaded.
     */
    fun loadGoodsDetails(goodsIds: List<Int>) {
        GoodsApi().getGoodsDetails(goodsIds, object : ModelCallback<List<GoodsDetail>> {
            override fun onSuccess(data: List<GoodsDetail>) {
                value.onDetailsLoaded(data)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    fun removeFavorite(goodsId: Int) {
        MallApi().cancelCollectGoods(goodsId, object : ActionCallback {
            override fun onSuccess() {
                value.onFavoriteRemoved()
            }
            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    fun addFavorite(goodsId: Int) {
        MallApi().collectGoods(goodsId, object : ActionCallback {
            override fun onSuccess() {
                value.onFavorited()
            }
            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    fun loadGoodsDetail(goodsId: Int) {
        GoodsApi().getGoodsDetail(goodsId, object : ModelCallback<GoodsDetail> {
            override fun onSuccess(data: GoodsDetail) {
                value.onDetailLoaded(data)
            }
            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * CartManager is updated before onCartAdded, so the view's handler can already read the new
     * cart from CartManager.
     */
    fun addToCart(goodsId: Int) {
        CartModel().addCartItem(goodsId, object : ModelCallback<Cart> {
            override fun onSuccess(data: Cart) {
                CartManager.getInstance().addCart(data)
                value.onCartAdded(data)
            }
            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * Success carries no cart, so a Cart with only goodsId set is built and passed to
     * CartManager.removeCart; its other fields stay at their defaults.
     */
    fun removeCartItem(goodsId: Int) {
        CartModel().removeCartItem(goodsId, object : ModelCallback<Any> {
            override fun onSuccess(data: Any?) {
                val cart = Cart()
                cart.goodsId = goodsId

                CartManager.getInstance().removeCart(cart)

                value.onCartCleared()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * Calls reduceCartItem and stores the returned Cart through CartManager.updateCart.
     * onCartUpdated carries no data, so the view has to read the new state from CartManager.
     */
    fun updateCartItem(goodsId: Int) {
        CartModel().reduceCartItem(goodsId, object : ModelCallback<Cart> {
            override fun onSuccess(data: Cart) {
                CartManager.getInstance().updateCart(data)
                value.onCartUpdated()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }
}
