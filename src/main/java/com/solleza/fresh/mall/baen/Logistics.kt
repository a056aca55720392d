package com.solleza.fresh.mall.baen

/**
 * 物流信息
 */
class Logistics: BaseBean() {

    /**
     * 订单号
     */
    var orderNo = ""

    /**
     * 物流信息
     */
    var logisticsInfo : LogisticsInfo?=null

}
