/*
 * Page content holding tab and category cells plus goods lists stored in a SparseArray under int
 * keys, empty at start.
 */
package com.solleza.fresh.mall.baen.page

import android.util.SparseArray
import com.solleza.fresh.mall.baen.SearchGoodsItem

class PageContent57 : BasePageContent() {
    var categorys = ArrayList<PageTabCell>()
    var tabs = ArrayList<PageTabCell>()
    var totalData = SparseArray<ArrayList<SearchGoodsItem>>()
}
