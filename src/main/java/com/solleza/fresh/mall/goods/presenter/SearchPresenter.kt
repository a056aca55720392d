/*
 * Runs a goods search through GoodsSearchApi and passes the outcome to the SearchView it was built
 * with: a failure message goes to onResult, and a SearchResult goes to showResult.
 */
package com.solleza.fresh.mall.goods.presenter

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.goods.GoodsSearchApi

/**
 * 搜索 Presenter
 */
class SearchPresenter(private val view: SearchView) : ValueHolder<SearchPresenter.SearchView>(view) {

    fun search(key: String, categoryId: Int, sortType: Int, page: Int) {
        // A new GoodsSearchApi is created on each call, and page is passed through unchanged, so
        // tracking pages is up to the caller.
        GoodsSearchApi().searchGoods(key, categoryId, sortType, page, object : ModelCallback<SearchResult> {
            override fun onFailure(message: String) {
                view.onResult(message)
            }

            override fun onSuccess(searchResult: SearchResult) {
                view.showResult(searchResult)
            }
        })
    }

    interface SearchView : StringCallback {

        /**
         * 显示搜索结果
         */
        fun showResult(searchResult: SearchResult)
    }
}
