/*
 * Gift goods fields; the prices are strings that default to "0", and the text fields default to
 * empty.
 */
package com.solleza.fresh.mall.baen

/**
 * 赠品
 */
class PresentGoods : BaseBean() {

    /** 商品id */
    var goodsId = 0
    var goodsName = ""
    var attrOrigin = ""
    var attrBrand = ""
    var attrSpec =""
    var picture = ""
    var originalPrice = "0"
    var currentPrice = "0"
}
