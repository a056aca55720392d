/*
 * Holds a title picture plus two goods ids, each paired with its picture.
 */
package com.solleza.fresh.mall.baen

class TodayRecommend : BaseBean() {

    var goodsId1 = 0
    var goodsId2 = 0

    var goodsPicture1 = ""
    var goodsPicture2 = ""

    var titlePicture = ""
}
