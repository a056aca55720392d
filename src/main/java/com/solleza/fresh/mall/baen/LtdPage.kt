package com.solleza.fresh.mall.baen

import com.solleza.fresh.mall.baen.page.DiscountGoods

/**
 * LTD
 */
class LtdPage : BaseBean() {

    /**
     * Values for status. The numbers are not in lifecycle order: the preview state is 3, after
     * expired (2).
     */
    companion object {
        const val STATUS_NORMAL = 1
        const val STATUS_EXPIRED = 2
        const val STATUS_PRE = 3
    }

    /**
     * LTD id
     */
    var discountId = 0

    /**
     * banner
     */
    var banner = ""

    /**
     * LTD名称
     */
    var discountName = ""

    /**
     * LTD 开始时间 时间戳
     */
    var startTime = 0L

    /**
     * LTD 关闭时间 时间戳
     */
    var closeTime = 0L

    /**
     *当前时间 时间戳
     */
    var nowTime = 0L

    /**
     * LTD状态，
     * LtdPage.STATUS_NORMAL - 开始
     * LtdPage.STATUS_EXPIRED - 结束
     * LtdPage.STATUS_PRE - 预告
     *
     */
    var status = STATUS_NORMAL

    /**
     * Goods for this discount; starts as an empty list.
     */
    var limitTimeDiscountGoodsList =arrayListOf<DiscountGoods>()
}
