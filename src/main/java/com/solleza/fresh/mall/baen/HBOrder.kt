/*
 * Carries only the redPacketOrderNo string, which is empty until set.
 */
package com.solleza.fresh.mall.baen

class HBOrder : BaseBean() {

    var redPacketOrderNo: String = ""//红包订单对象
}
