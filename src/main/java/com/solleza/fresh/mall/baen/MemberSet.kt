package com.solleza.fresh.mall.baen

/**
 * 会员套餐
 */
class MemberSet : BaseBean() {

    /**
     * ID
     */
    var comboId = 0

    /**
     * 套餐名称
     */
    var comboName = ""

    /**
     * 套餐样式
     */
    var style = 1

    /**
     * 子标题
     */
    var comboSubName = ""

    /**
     * 套餐价格
     */
    var comboAmount = "0"

    /**
     * 原价
     */
    var comboOriginalAmount = "0"

    /**
     * 赠送VIP
     */
    var giftVip = 0

    /**
     * 选中
     */
    var selected = false
}
