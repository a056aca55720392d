/*
 * Mutable holder for one goods rating, with three single picture fields and a separate pics list.
 * anonymous is an Int that starts at 1.
 */
package com.solleza.fresh.mall.baen

class Comment : BaseBean() {
    var goodsId: Int = 0
    var rateTime: Long = 0
    var rateStar: Double = 0.toDouble()

    var goodsName = ""
    var raterName = ""
    var rateContent = ""
    var ratePic1 = ""
    var ratePic2 = ""
    var ratePic3 = ""
    var avatar = ""
    var orderNo = ""

    var pics = ArrayList<String>()
    var anonymous: Int = 1
}
