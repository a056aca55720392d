/*
 * Wraps the cart endpoints: each public method builds its request body, sends it through the
 * shared VolleyClient singleton and hands a nested listener the caller's callback. Form-style
 * requests go through postSigned or getSigned, while the quantity update and the selection check
 * send a fastjson-serialized map with postJson. On success most listeners parse response.data into
 * Cart objects or strings before forwarding. The remove and clear listeners ignore the body and
 * skip the base adapter handling. Only the quantity update writes into CartManager, adding every
 * returned cart there before the caller hears back.
 */
package com.solleza.fresh.mall.cart

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class CartModel {
    /**
     * Sends goodsId to the cart item endpoint and passes the server's updated Cart, parsed by
     * CartCallback, to the callback.
     */
    fun reduceCartItem(goodsId: Int, callback: ModelCallback<Cart>) {
        val params: HashMap<String?, Any?> = LinkedHashMap<String?, Any?>(1)
        params["goodsId"] = goodsId
        VolleyClient.getInstance().postSigned(url = ApiConstants.cartItemUrl(), params = params, listener = CartCallback(callback))
    }

    fun getCartList(callback: ModelCallback<ArrayList<Cart>>) {
        VolleyClient.getInstance().getSigned(url = ApiConstants.cartListUrl(), params = null, listener = CartArrayListCallback(callback))
    }

    fun clearCart(callback: ActionCallback) {
        VolleyClient.getInstance().postSigned(url = ApiConstants.clearCartUrl(), params = null, listener = ClearCartCallback(callback))
    }

    /**
     * Builds a goodsId-string to goodsNum map, so two carts with the same goodsId leave only the
     * later quantity; this map itself is the JSON body.
     */
    fun updateCartNums(carts: List<Cart>, callback: ModelCallback<Any>) {
        val params = LinkedHashMap<String?, Any?>(1)
        val map = HashMap<String, Int>()
        for (cart in carts) {
            map[cart.goodsId.toString()] = cart.goodsNum
        }
        VolleyClient.getInstance().postJson(url = ApiConstants.updateCartNumsUrl(), paramsJson = JSON.toJSONString(map), listener = CartListCallback(callback))
    }

    fun addCartItem(goodsId: Int, callback: ModelCallback<Cart>) {
        val params: HashMap<String?, Any?> = LinkedHashMap<String?, Any?>(1)
        params["goodsId"] = goodsId
        VolleyClient.getInstance().postSigned(url = ApiConstants.cartProductUrl(), params = params, listener = CartItemCallback(callback))
    }

    // Only selected items are checked; with none selected no request is made.
    fun validateSelected(carts: List<Cart>, callback: ModelCallback<List<String>>) {

        val map = HashMap<String, Int>()
        for (cart in carts) {
            if (cart.isSelected)
                map[cart.goodsId.toString()] = cart.goodsNum
        }

        if (map.isEmpty()) {
            // Answers at once on the calling thread, so callers get an empty tip list rather than
            // waiting for a reply that never comes.
            callback.onSuccess(ArrayList<String>())
        } else {
            val params = LinkedHashMap<String, Any>(1)
            // The quantities are nested under one key: for example, selected goods 5 with 2 units
            // and 9 with 1 give {"goodsIdAndCountMap":{"5":2,"9":1}}, with key order left to the
            // serializer.
            params["goodsIdAndCountMap"] = map
            VolleyClient.getInstance().postJson(url = ApiConstants.validateSelectedUrl(), paramsJson = JSON.toJSONString(params), listener = StringListCallback(callback))
        }
    }

    fun removeCartItem(goodsId: Int, callback: ModelCallback<Any>) {
        val params = LinkedHashMap<String, Any>()
        params["goodsId"] = goodsId
        // The goodsId is captured by the listener because the remove response body is never read.
        VolleyClient.getInstance().postSigned(url = ApiConstants.removeCartItemUrl(), params = params, listener = GoodsIdCallback(callback, goodsId))
    }

    class CartListCallback internal constructor(private val callback: ModelCallback<Any>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // Each returned cart is registered with CartManager before the callback fires, so
            // CartManager already holds the returned quantities when the callback runs.
            val carts = JSON.parseArray(response.data, Cart::class.java)
            for (cart in carts) {
                CartManager.instance.addCart(cart)
            }
            callback.onSuccess(carts)
        }
    }

    class CartCallback internal constructor(private val callback: ModelCallback<Cart>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val cart = JSON.parseObject(response.data, Cart::class.java)
            callback.onSuccess(cart)
        }
    }

    class CartArrayListCallback internal constructor(private val callback: ModelCallback<ArrayList<Cart>>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // parseArray is declared to return a List; the cast holds only when the parsed list is
            // an ArrayList, which the callback type requires.
            @Suppress("UNCHECKED_CAST")
            val carts = JSON.parseArray(response.data,
                    Cart::class.java) as ArrayList<Cart>
            callback.onSuccess(carts)
        }
    }

    class CartItemCallback internal constructor(private val callback: ModelCallback<Cart>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            callback.onSuccess(JSON.parseObject(response.data, Cart::class.java))
        }
    }

    /**
     * Reports the goodsId given at request time instead of anything parsed from the response, and
     * calls the base adapter on neither path.
     */
    class GoodsIdCallback internal constructor(private val callback: ModelCallback<Any>, private val goodsId: Int) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            callback.onSuccess(goodsId)
        }
    }

    class StringListCallback internal constructor(private val callback: ModelCallback<List<String>>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // Each array element becomes one tip string; an empty array yields an empty list, the
            // same result as the local no-selection case.
            val tips = JSON.parseArray(response.data, String::class.java)
            callback.onSuccess(tips)
        }
    }

    /**
     * Signals only completion; the response body and the base adapter handling are both skipped.
     */
    class ClearCartCallback internal constructor(private val callback: ActionCallback) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            callback.onSuccess()
        }
    }
}
