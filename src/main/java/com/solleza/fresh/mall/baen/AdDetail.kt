/*
 * Mutable holder for one ad: id, Long begin and end times, picture, link and path.
 */
package com.solleza.fresh.mall.baen

class AdDetail : BaseBean() {
    var adId: Int = 0
    var beginTime: Long = 0L
    var endTime: Long = 0L

    var picture: String = ""
    var link: String = ""
    var path: String = ""
}
