/*
 * Tab or category cell whose type defaults to TYPE_CATEGORY (2), with TYPE_TAB (1) the other named
 * value.
 */
package com.solleza.fresh.mall.baen.page

import com.solleza.fresh.mall.baen.BaseBean

class PageTabCell : BaseBean() {
    var key = 0
    var src = ""
    var type = TYPE_CATEGORY
    var url = ""
    var value = ""

    companion object {
        const val TYPE_TAB = 1
        const val TYPE_CATEGORY = 2
    }
}
