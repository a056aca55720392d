/*
 * Event carrying a list of Cart objects as a BaseBean.
 */
package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.BaseBean
import com.solleza.fresh.mall.baen.Cart

class RefreshGlobalCartData(val carts: ArrayList<Cart>) : BaseBean()
