/*
 * Discount page content with goods, discount id and close time; banner is nullable but starts
 * empty.
 */
package com.solleza.fresh.mall.baen.page

class PageContent59 : BasePageContent() {
    var banner: String? = ""
    var closeTime: Long = 0
    var discountGoodsList = ArrayList<DiscountGoods>()
    var discountId = 0
}
