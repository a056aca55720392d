/*
 * Holds one order: its money amounts, item list, receiver address and coordinates, and the
 * timestamps of payment and delivery. Status, delivery type and order type are plain string codes
 * from the companion object. deliverType and orderType start at its immediate-delivery and common
 * values.
 */
package com.solleza.fresh.mall.baen

import java.util.ArrayList

class GoodsOrder : BaseBean() {

    var orderId: Int = 0
    var orderNo: String = ""
    /**
     * The money fields are strings. payment defaults to "0", while totalFee, discountFee and
     * postFee start empty.
     */
    var totalFee: String = ""//总金额, 商品的总金额
    var discountFee: String = ""//减免金额（包含了积分、优惠券等的减免）
    /**
     * 配送方式
     * 立即配送：DELIVERY_TYPE_IMMEDIATE_DELIVER
     * 指定时间配送：DELIVERY_TYPE_SPECIFIC_TIME_DELIVER
     */
    var deliverType: String = DELIVERY_TYPE_IMMEDIATE_DELIVER
    /**
    待付款：WAIT_BUYER_PAY

    支付超时：ORDER_CLOSE, CLOSE_BY_SYS

    拼团中：WAIT_GROUP

    待发货：WAIT_SELLER_SEND_GOODS

    待收货：WAIT_BUYER_CONFIRM

    已收货：BUYER_CONFIRM

    待评价：WAIT_BUYER_COMMENT

    交易关闭：ORDER_CLOSE, CLOSE_BY_USER, DELETE_BY_USER

    交易完成：ORDER_FINISH
     */
    var orderStatus: String = ""
    /**
     * itemList defaults to an empty list, never null.
     */
    var itemList: List<OrderItem> = ArrayList()
    var createTime: Long = 0
    //收货人信息
    var receiverName: String = ""
    var receiverDistrict: String = ""//配送范围code
    var receiverStreet: String = ""//配送范围str
    var receiverAddress: String = ""//不带配送范围的地址
    var receiverPhone: String = ""
    var addressTag: String = ""//标签（公司、家、别人）
    var addressName: String = ""
    /**
     * The coordinates default to 0.0 until they are filled in.
     */
    var lat: Double = 0.0
    var lng: Double = 0.0
    //收货人信息
    var remark: String = ""
    var postFee: String = ""//运费
    var index4Invoice: Int = 0//用于跟开票接口交互的index
    var userId: String = ""
    var payment: String = "0"//总金额,包含运费
    /**
     * All of these timestamps default to 0 until they are set.
     */
    var lastTime: Long = 0//无支付方式时间戳，戳后时间没有任何支付方式支付则订单关闭
    var payTime: Long = 0//支付时间
    var expectDeliverTime: Long = 0//预期配送时间
    var deliverStartTime: Long = 0//开始配送时间
    var deliverFinishTime: Long = 0//送达时间
    var nowTime: Long = 0//当前时间戳
    var userDisplay: Boolean = false//是否很是当前用户显示骑手位置
    var nickname: String = ""//骑手昵称
    var refundNo: String = ""//售后的申请单号
    var select: Boolean = false
    var deleted: Boolean = false
    /**
     *普通订单（不判断，也没有订单类型字段的都普通订单）：COMMON
     * 积分兑换订单：SCORE_CHANGE
     * 礼品码订单：GIFT_CODE
     */
    var orderType: String = ORDER_TYPE_COMMON



    /**
     * The codes are compared as strings, so a value must match exactly. The orderStatus note lists
     * ORDER_CLOSE under both payment timeout and trade closed, so that code alone does not tell
     * the two apart.
     */
    companion object {
        const val WAIT_BUYER_PAY = "WAIT_BUYER_PAY"
        const val WAIT_GROUP = "WAIT_GROUP"
        const val WAIT_SELLER_SEND_GOODS = "WAIT_SELLER_SEND_GOODS"
        const val WAIT_BUYER_CONFIRM = "WAIT_BUYER_CONFIRM"
        const val WAIT_BUYER_COMMENT = "WAIT_BUYER_COMMENT"
        const val ORDER_CLOSE = "ORDER_CLOSE"
        const val CLOSE_BY_USER = "CLOSE_BY_USER"
        const val CLOSE_BY_SYS = "CLOSE_BY_SYS"
        const val DELETE_BY_USER = "DELETE_BY_USER"
        const val ORDER_FINISH = "ORDER_FINISH"
        const val DELIVERY_TYPE_IMMEDIATE_DELIVER = "DELIVERY_TYPE_IMMEDIATE_DELIVER"
        const val DELIVERY_TYPE_SPECIFIC_TIME_DELIVER = "DELIVERY_TYPE_SPECIFIC_TIME_DELIVER"
        /**
         * TOMORROW_DELIVER is a delivery code in addition to the two named in the deliverType
         * note.
         */
        const val TOMORROW_DELIVER = "TOMORROW_DELIVER"
        const val ORDER_TYPE_COMMON = "COMMON"
        const val ORDER_TYPE_RED_PACKET = "RED_PACKET"//分享专享
        const val ORDER_TYPE_GIFT_CODE = "GIFT_CODE"//礼品码
    }
}
