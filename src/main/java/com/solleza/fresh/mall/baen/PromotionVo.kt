/*
 * Holds one goods promotion: its name, type, prices as text, purchase limit, begin and end times,
 * and a member flag.
 */
package com.solleza.fresh.mall.baen

class PromotionVo : BaseBean() {

    var goodsId = 0
    var marketingName = ""
    var marketingType = ""
    var discountFee = "0"
    var finalPrice = "0"
    var limitNum = 0
    var marketingTitle = ""

    var beginTime = 0L
    var endTime = 0L

    var vipUse = false

}
