/*
 * Describes a whole page by name, current time and its list of modules, with three ready flags
 * that all start false.
 */
package com.solleza.fresh.mall.baen.page

import com.solleza.fresh.mall.baen.BaseBean

class PageInfo : BaseBean() {
    var name = ""
    var nowTime: Long = 0
    var pageList = ArrayList<Page>()

    var readyActivityGoods = false
    var readyDynamicGoods = false
    var readyTabGoods = false
}
