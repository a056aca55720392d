/*
 * Wraps a mutable list of goods details, empty when constructed.
 */
package com.solleza.fresh.mall.baen.page

import com.solleza.fresh.mall.baen.BaseBean
import com.solleza.fresh.mall.baen.GoodsDetail

class TabGoods : BaseBean() {
    var list = ArrayList<GoodsDetail>()
}
