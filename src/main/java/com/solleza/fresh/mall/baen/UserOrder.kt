/*
 * Holds one order: its number, totals, shipping fee, delivery address, receiver, time added,
 * status code and items.
 */
package com.solleza.fresh.mall.baen

class UserOrder : BaseBean() {

    var orderNo = ""
    var goodsTotal = ""
    var payTotal = "0"
    /**
     * shipFee is an Int, while the totals are held as text.
     */
    var shipFee = 0
    var address = ""
    var address2 = ""
    var district = ""
    var city = ""
    var state = ""
    var remark = ""
    var phone = ""
    var zipCode = ""
    var userName = ""
    var receiveName = ""
    var addTime = 0L
    var orderStatus = 0
    /**
     * Starts as an empty list, so the items are not null by default.
     */
    var orderItems: List<OrderItem> = ArrayList()

    /**
     * Status codes for orderStatus; no code 7 is defined here.
     */
    companion object {
        const val ORDER_STATUS_WAIT_PAY = 1
        const val ORDER_STATUS_WAIT_SEND = 2
        const val ORDER_STATUS_WAIT_RECEIVE = 3
        const val ORDER_STATUS_WAIT_COMMENT = 4
        const val ORDER_STATUS_CANCEL = 5
        const val ORDER_STATUS_GM = 6
        const val ORDER_STATUS_HAS_COMMENT = 8
        const val ORDER_STATUS_DONE = 9
        const val ORDER_STATUS_CLOSE = 10
    }

}
