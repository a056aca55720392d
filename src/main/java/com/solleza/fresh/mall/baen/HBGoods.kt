/*
 * Holds one red-packet goods record that links redPacketGoodsId to relationGoodsId, with string
 * prices and a stock count. Its status reuses the GoodsDetail on and off constants.
 */
package com.solleza.fresh.mall.baen

class HBGoods : BaseBean() {

    var redPacketGoodsId: Int = 0
    var relationGoodsId: Int = 0
    var subName: String = ""
    var currentPrice: String = ""
    var originalPrice: String = ""
    var picture: String = ""
    var attrSpec: String = ""
    var redPacketName: String = ""
    var quantity: Int = 0 //分享成功后发的红包数量
    var createTime: Long = 0
    var deleted: Boolean = false
    var stock: Int = 0
    var status: Int = GoodsDetail.GOODS_STATUS_ON
}
