/*
 * Holds one red packet: its number, status code, name, source, share token and the full
 * GoodsDetail it refers to. The goods field starts as an empty instance, so it is never null.
 */
package com.solleza.fresh.mall.baen

class Hongbao : BaseBean() {

    var redPacketId: Int = 0
    var realQuantity: Int = 0
    var redPacketNo: String = ""
    var redPacketStatus: String = ""// RED_PACKET_EXPIRE:已过期，RED_PACKET_UNRECEIVED:待领取，RED_PACKET_RECEIVED:已领取，RED_PACKET_USED:已使用
    var redPacketName: String = ""//分享专享，优惠券，兑换码
    /**
     * source defaults to SOURCE_BUY; SOURCE_PRESENT is the other code in the companion object.
     */
    var source: String = SOURCE_BUY
    var token: String = "" //传NO_FILL_TOKEN，订单提交成功后会自动获取token
    var redPacketGoodsId: Int = 0
    var fromUser: String = ""
    var userId: String = ""
    var attrSpec: String = ""
    var picture: String = ""
    var goods: GoodsDetail = GoodsDetail()


    companion object {
        const val SOURCE_BUY = "BUY"
        const val SOURCE_PRESENT = "PRESENT"
    }
}
