/*
 * Page content with discount goods and their ids, where compStyle defaults to 0, which matches
 * none of the three style constants.
 */
package com.solleza.fresh.mall.baen.page

class PageContent56 : BasePageContent() {
    var compStyle = 0
    var goods = ArrayList<DiscountGoods>()
    var goodsIds: List<Int> = ArrayList()

    companion object {
        const val COMP_STYLE_LIST = 1
        const val COMP_STYLE_GRID = 2
        const val COMP_STYLE_ONE = 3
    }
}
