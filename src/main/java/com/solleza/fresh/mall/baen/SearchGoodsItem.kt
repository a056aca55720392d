/*
 * Holds one goods row from a search: ids, category levels, brand, prices as text, stock, cart
 * counts and sales figures.
 */
package com.solleza.fresh.mall.baen

class SearchGoodsItem : BaseBean() {

    var attrSpec = ""
    var brandId = 0
    var brandName = ""
    var cartCount = 0
    var cartNum = 0
    var categoryId = 0
    var categoryId1 = 0
    var categoryId2 = 0
    var categoryId3 = 0
    var currentPrice = ""
    /**
     * hasStock starts as true while stock starts at 0, and neither value is derived from the
     * other.
     */
    var hasStock = true
    var id = 0
    var limitNum = 0
    var originalPrice = ""
    var picture = ""
    var presale = false
    var present = false
    var promotionPrice = "0"
    var promotionType = 0
    var rateStar = 0
    var recommendCount = 0
    var salesVolume = 0
    var searchCount = 0
    var status = 1
    var stock = 0
    var subGoodsName = ""
    var templateId = 0
    var templateName = ""
    var vipUse = false
    var warehouseId = 0
    var weight = 0
}
