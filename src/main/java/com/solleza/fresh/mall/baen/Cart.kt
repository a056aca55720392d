/*
 * Open, mutable holder for one cart line: goods id and count, stock, prices kept as strings, and
 * selection and delete flags. The promotion and present-goods objects are created empty, so they
 * are never null.
 */
package com.solleza.fresh.mall.baen

open class Cart : BaseBean() {
    var cartId: Int = 0
    var goodsId: Int = 0
    var goodsNum: Int = 0
    var status: Int = 0
    var isSelected: Boolean = false
    var isDelete: Boolean = false
    var totalStock: Int = 0
    var currentPrice: String = ""
    var originalPrice: String = ""
    var picture: String = ""
    var goodsName: String = ""
    /**
     * Unlike the other Boolean fields, presale starts as true.
     */
    var presale: Boolean = true
    var attrSpec: String = ""
    var promotions: PromotionVo = PromotionVo()
    var presentGoods: PresentGoods = PresentGoods()
}
