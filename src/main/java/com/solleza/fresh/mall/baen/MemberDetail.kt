package com.solleza.fresh.mall.baen

/**
 * VIP详情
 */
class MemberDetail : BaseBean() {

    /**
     * 是否VIP
     */
    var vip = false

    /**
     * 余额
     */
    var balance = "0"

    /**
     * VIP 开始时间
     */
    var vipStartTime = 0L

    /**
     * VIP 结束时间
     */
    var vipEndTime = 0L
}
