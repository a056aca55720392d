/*
 * Holds checkout figures as strings that default to "0", a payment code that starts at "-1", a
 * coupon list, and date and moment lists; init starts false.
 */
package com.solleza.fresh.mall.baen

class OrderCheckInfo : BaseBean() {

    var init = false

    var perSaleDate = 0L

    var today = 0L
    var tomorrow = 0L
    /**
     * Three separate string lists, each starting empty.
     */
    var moments1 = arrayListOf<String>()
    var moments2 = arrayListOf<String>()
    var moments3 = arrayListOf<String>()

    /**
     * 商品总价
     */
    var totalFee = "0"

    /**
     * 邮费
     */
    var postFee = "0"

    /**
     * 活动减免
     */
    var discountFee = "0"

    /**
     * 支付方式
     */
    var payment = "-1"

    /**
     * 优惠劵
     */
    var coupons = arrayListOf<Coupon>()

    /**
     * 余额
     */
    var balance = "0"

    /**
     * VIP返现
     */
    var vipReturn = "0"

}
