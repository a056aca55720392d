/*
 * Mutable holder for one coupon as issued to a user: ids and number, name and note, and amount and
 * target amount kept as strings. It also has Long timestamps that default to 0, and used,
 * received, threshold, usable and expired flags that all start false.
 */
package com.solleza.fresh.mall.baen

class Coupon : BaseBean() {
    var couponId: Int = 0
    var couponUserId: Int = 0

    var couponNo: String = ""
    /**
     * Takes the companion's COUPON_SCOPE_ALL_GOODS value at construction.
     */
    var goodsScope: Int = COUPON_SCOPE_ALL_GOODS
    var couponName: String = ""
    var note: String = ""
    var amount: String = ""
    var targetAmount: String = ""
    var validForm: Int = 0
    var startTime: Long = 0L
    var endTime: Long = 0L
    var consumeTime: Long = 0L
    var receiveTime: Long = 0L
    var closeTime: Long = 0L
    var used: Boolean = false
    var hasReceive: Boolean = false
    var usingThreshold: Boolean = false
    var enableUse: Boolean = false

    var expired: Boolean = false

    companion object {

        /**
         * Private vars, not const, so outside code reads scope 1 only through getCouponScopeAllGoods.
         */
        private var COUPON_SCOPE_ALL_GOODS = 1
        private var COUPON_SCOPE_SPECIFIED_GOODS = 2

        /**
         * The backing field is a var, so the result is 1 unless code inside the companion
         * reassigns it.
         */
        fun getCouponScopeAllGoods(): Int {
            return COUPON_SCOPE_ALL_GOODS
        }
    }
}
