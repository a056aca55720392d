/*
 * Describes one page module by id, type, position and style, with raw content text and a
 * visibility flag that defaults to true.
 */
package com.solleza.fresh.mall.baen.page

import com.solleza.fresh.mall.baen.BaseBean

class Page : BaseBean() {
    var content = ""
    var moduleId = 0
    var moduleType = 0
    var no = 0
    var pageDetailId = 0
    var show = true
    var style = ""
    var tempName = ""

    /**
     * Starts null; being typed Any?, it can hold an object of any type next to the content string.
     */
    var realContent: Any? = null
}
