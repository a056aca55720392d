/*
 * Holds one page of search hits along with its paging flags.
 */
package com.solleza.fresh.mall.baen

class SearchResult : BaseBean() {

    /**
     * Starts as an empty list rather than null.
     */
    var list = arrayListOf<SearchGoodsItem>()

    var hasNextPage = false
    var isFristPage = false

}
