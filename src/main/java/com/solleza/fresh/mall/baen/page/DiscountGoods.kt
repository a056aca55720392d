/*
 * Holds one discounted goods entry with its goods detail, a price string, a reduction string that
 * starts at "0" rather than empty, a purchase limit, and start, close and current times.
 */
package com.solleza.fresh.mall.baen.page

import com.solleza.fresh.mall.baen.BaseBean
import com.solleza.fresh.mall.baen.GoodsDetail

class DiscountGoods : BaseBean() {
    var cartCount = 0
    var closeTime: Long = 0
    var discountGoodsId = 0
    var discountId = 0
    var discountLabel = ""
    var discountName = ""
    var goods = GoodsDetail()
    var goodsId = 0
    var limitNum = 0
    var nowTime: Long = 0
    var price = ""
    var reduceAmount = "0"
    var startTime: Long = 0
}
