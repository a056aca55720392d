/*
 * Mutable holder for one gift voucher tied to a goods item, whose GoodsDetail starts empty rather
 * than null. status is one of the three companion codes and starts at STATUS_VALID (3).
 */
package com.solleza.fresh.mall.baen

/**
 * 礼券
 */
class Gift : BaseBean() {
    var code: String = ""
    var name: String = ""
    var beginDate: Long = 0
    var endDate: Long = 0
    var status: Int = STATUS_VALID
    var goodsId: Int = 0
    var goods: GoodsDetail = GoodsDetail()

    companion object {
        const val STATUS_USED = 1 //已使用
        const val STATUS_EXPIRED = 2 //已过期
        const val STATUS_VALID = 3 //可使用
    }
}
