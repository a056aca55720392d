/*
 * Groups orders under one date string, with an order list that starts empty.
 */
package com.solleza.fresh.mall.baen

/**
 * 按日期分组订单
 * 用于开发票
 */
class OrderGroup4Invoice : BaseBean() {

    var dateStr = ""

    var orderList = arrayListOf<GoodsOrder>()
}
