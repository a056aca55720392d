package com.solleza.fresh.mall.baen

/**
 * 订单Item(当前商品)
 */
class OrderItem : BaseBean() {

    /**
     * 订单Id
     */
    var orderItemId = 0

    /**
     * 订单Item编号
     */
    var orderItemNo: String = ""

    /**
     * 订单编号
     */
    var orderNo: String = ""

    /**
     * 商品Id
     */
    var goodsId = 0

    /**
     * 商品名称
     */
    var goodsName: String = ""

    /**
     * 商品图片
     */
    var goodsPic: String = ""

    /**
     * 当前价格
     */
    var currentPrice: String = "0"

    /**
     * 仓库Id
     */
    var warehouseId = 0

    /**
     * 当前商品购买数量
     */
    var quantity = 0

    /**
     * 一元购
     */
    var oneYuan = false

}
