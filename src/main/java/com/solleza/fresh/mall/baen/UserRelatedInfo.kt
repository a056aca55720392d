/*
 * Holds a user's account summary: a member flag, coupon and red packet counts, balance as text,
 * order counts by status and recharge options.
 */
package com.solleza.fresh.mall.baen

class UserRelatedInfo : BaseBean() {

    var vip = false
    var coupon = 0
    var redPacket = 0
    var balance = "0"
    var orderCount = OrderCount()
    var comboList = ArrayList<RechargeSet>()

    /**
     * One recharge option, with its own selected flag.
     */
    class RechargeSet : BaseBean() {

        var comboId = 0
        var comboName = ""
        var comboAmount = "3"
        var giftVip = 0
        var giftAmount = "0"
        var style = 1
        var selected = false
    }

    class OrderCount : BaseBean() {

        var waitPay = 0
        var waitDeliver = 7
        var waitReceive = 1
        var waitComment = 0
    }

}
