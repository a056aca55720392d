/*
 * Fetches two lists of goods through MallApi and passes each result to the held view. Recommended
 * goods go to showBrowsed, and goods from getGoodsList go to showFavorites. Each load creates its
 * own MallApi and runs on its own, so the view may receive the two lists in either order, and any
 * failure message arrives through onResult.
 */
package com.solleza.fresh.mall.collection.favorite

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.main.MallApi

/**
 * The view is handed to ValueHolder and read back as value inside every callback.
 */
class GoodsCollectionPresenter(view: GoodsCollectionView) : ValueHolder<GoodsCollectionPresenter.GoodsCollectionView>(view) {

    fun loadBrowsed() {
        MallApi().getRecommendedGoods(object : ModelCallback<MutableList<GoodsDetail>> {
            override fun onSuccess(t: MutableList<GoodsDetail>) {
                value.showBrowsed(t)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    fun loadFavorites() {
        MallApi().getGoodsList(object : ModelCallback<MutableList<GoodsDetail>> {
            override fun onSuccess(t: MutableList<GoodsDetail>) {
                value.showFavorites(t)
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * onResult is not declared here, so it comes from StringCallback and carries the failure text
     * of both loads.
     */
    interface GoodsCollectionView : StringCallback {

        fun showFavorites(items: MutableList<GoodsDetail>)

        fun showBrowsed(items: MutableList<GoodsDetail>)

    }

}
