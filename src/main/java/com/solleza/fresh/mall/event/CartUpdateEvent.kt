package com.solleza.fresh.mall.event

import com.solleza.fresh.mall.baen.BaseBean
import com.solleza.fresh.mall.baen.Cart

/**
 * 购物车更新事件
 */
class CartUpdateEvent(val cart: Cart) : BaseBean()
