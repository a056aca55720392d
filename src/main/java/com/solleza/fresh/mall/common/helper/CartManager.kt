/*
 * Holds the shopping cart in memory in a single CartManager instance, since the constructor is
 * private. After each change it writes the whole list to Hawk and posts an EventBus event so
 * screens can refresh. Adding, updating and removing post RefreshGlobalCartData with just the
 * affected item. Replacing posts it with the full new list, and clearing posts ClearCart. Items
 * are matched by goodsId throughout.
 */
package com.solleza.fresh.mall.common.helper

import com.orhanobut.hawk.Hawk
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.event.ClearCart
import com.solleza.fresh.mall.event.RefreshGlobalCartData
import org.greenrobot.eventbus.EventBus

class CartManager private constructor() {

    /**
     * The live list itself, so changes a caller makes to it change the cart.
     */
    var cartList = ArrayList<Cart>()
        private set
    var isAllSelected = false

    private object CartHolder {
        val instance: CartManager = CartManager()
    }

    companion object {
        val instance: CartManager
            get() = CartHolder.instance

        @JvmName("instanceOf")
        fun getInstance() = instance
    }

    /**
     * Lets Java callers write CartManager.CartHelperHolder.getInstance() as a static call; it
     * returns the same instance.
     */
    object CartHelperHolder {
        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Returns the quantity of the first item with that goodsId, or 0 when the item is not in the
     * cart.
     */
    fun getGoodsCount(goodsId: Int): Int {
        for (cart in cartList) {
            if (cart.goodsId == goodsId) {
                return cart.goodsNum
            }
        }
        return 0
    }

    /**
     * For an item already in the cart, the quantity is replaced, not added: a cart holding 2 of
     * goods 7, given goodsNum 5, ends with 5. Only a new item is marked selected and stored as the
     * passed object. In both cases the event carries the passed cart.
     */
    fun addCart(cart: Cart) {
        var isAdd = true

        for (cartItem in cartList) {
            if (cartItem.goodsId == cart.goodsId) {
                cartItem.goodsNum = cart.goodsNum
                isAdd = false
            }
        }

        if (isAdd) {
            cart.isSelected = true
            cartList.add(cart)
        }

        saveCart()

        val data = ArrayList<Cart>()
        data.add(cart)
        EventBus.getDefault().post(RefreshGlobalCartData(data))
    }

    // Removes every given item from the cart
    fun removeCarts(data: List<Cart>) {
        for (cart in data) {
            // Each removal saves and posts on its own, so removing three items writes three times
            // and posts three events.
            removeCart(cart)
        }
    }

    /**
     * Sums goodsNum over all items, so quantities 2 and 3 give 5. It reports 0 whenever
     * SessionManager says no one is logged in.
     */
    val totalCount: Int get() {
        var totalCount = 0
        if (SessionManager.getInstance().isLoggedIn()) {
            for (cart in cartList) {
                totalCount += cart.goodsNum
            }
        }
        return totalCount
    }

    fun updateCart(data: Cart) {
        // On an empty cart, nothing is saved or posted. A goodsId that is missing from a non-empty
        // cart still causes a save and an event.
        if (cartList.isEmpty()) {
            return
        }

        for (cart in cartList) {
            if (cart.goodsId == data.goodsId) {
                cart.goodsNum = data.goodsNum
            }
        }

        saveCart()

        val carts = ArrayList<Cart>()
        carts.add(data)
        EventBus.getDefault().post(RefreshGlobalCartData(carts))
    }

    /**
     * Carries selection over from the old list: an incoming item is marked selected when an old
     * selected item has its goodsId. Other incoming items keep whatever flag they arrive with.
     */
    fun replaceCart(data: ArrayList<Cart>) {
        for (cart in cartList) {
            if (cart.isSelected) {
                for (cartItem in data) {
                    if (cartItem.goodsId == cart.goodsId) {
                        cartItem.isSelected = true
                    }
                }
            }
        }

        // The caller's list becomes the live cart, so later changes the caller makes to it change
        // the cart.
        cartList = data

        saveCart()

        EventBus.getDefault().post(RefreshGlobalCartData(cartList))
    }

    fun clearCart() {
        cartList = ArrayList()

        saveCart()

        EventBus.getDefault().post(ClearCart())
    }

    fun removeCart(data: Cart) {
        val carts = ArrayList<Cart>()

        if (cartList.isEmpty()) {
            return
        }

        for (cart in cartList) {
            // Drops every item with that goodsId, not just the first.
            if (cart.goodsId != data.goodsId) {
                carts.add(cart)
            }
        }

        cartList = carts

        saveCart()

        // Sets the passed object's quantity to 0 so listeners of the event see the item as gone.
        data.goodsNum = 0
        val removeCarts = ArrayList<Cart>()
        removeCarts.add(data)
        EventBus.getDefault().post(RefreshGlobalCartData(removeCarts))
    }

    private fun saveCart() {
        Hawk.put("HAWK_KEY_CART_LIST", cartList)
    }
}
