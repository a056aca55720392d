package com.solleza.fresh.mall.baen

/**
 * 发票
 */
class Invoice : BaseBean() {

    /**
     * The string values used by status and ticketType. TYPE_COMPANY is stored as "ENTERPRISE", not
     * "COMPANY".
     */
    companion object {

        /**
         * 等待处理
         */
        const val STATUS_WAITING = "WAITING"

        /**
         * 申请完成
         */
        const val STATUS_COMPLETE = "COMPLETE"

        /**
         * 重新开具
         */
        const val STATUS_RESEND = "RESEND"


        /**
         * 其他
         */
        const val TYPE_OTHER = "OTHER"

        /**
         * 事业单位
         */
        const val TYPE_INSTITUTION = "INSTITUTION"

        /**
         * 企业
         */
        const val TYPE_COMPANY = "ENTERPRISE"

        /**
         * 个人
         */
        const val TYPE_PERSONAL = "PERSONAL"
    }

    /**
     * 发票Id
     */
    var ticketId = 0

    /**
     * 当前状态
     * WAITING 等待处理
     * COMPLETE 申请完成
     * RESEND 重新开具
     */
    var status = STATUS_WAITING

    /**
     * 申请时间
     */
    var ticketTime = 0L

    /**
     * 开具发票时间
     */
    var completeTime = 0L

    /**
     * 申请金额
     */
    var ticketAmount = ""

    /**
     * 订单号码
     */
    var orderNo = ""

    var rangeTime = ""

    /**
     * One of the TYPE_ constants; starts as TYPE_OTHER until set. The amount field ticketAmount is
     * text, not a number.
     */
    var ticketType = TYPE_OTHER

    /**
     * 抬头
     */
    var title = ""

    /**
     * 税号
     */
    var taxNo = ""

    /**
     * 地址
     */
    var address = ""

    /**
     * 电话号码
     */
    var phone = ""

    /**
     * 开户行
     */
    var bankName = ""

    /**
     * 银行账号
     */
    var bankNo = ""

    /**
     * 邮箱
     */
    var email = ""
}
