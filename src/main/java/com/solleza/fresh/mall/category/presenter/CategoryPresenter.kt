/*
 * Connects a view to CategoryRepository. Each call creates a new repository, starts one request
 * and forwards the parsed result to the view stored in value, through the CategoryPresenterView
 * methods.
 */
package com.solleza.fresh.mall.category.presenter

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Category
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.category.CategoryRepository
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder

class CategoryPresenter(iView: CategoryPresenterView) : ValueHolder<CategoryPresenter.CategoryPresenterView>(iView) {

    /**
     * The view also receives plain messages through onResult, inherited from StringCallback.
     */
    interface CategoryPresenterView : StringCallback {
        fun onSearchResult(data: SearchResult)
        fun onCategories(categories: List<Category>)
    }

    fun searchProducts(categoryId: Int, sortType: Int, offset: Int) {
        CategoryRepository().searchProducts(categoryId, sortType, offset, object : ModelCallback<SearchResult> {
            override fun onFailure(msg: String) {

            }

            override fun onSuccess(data: SearchResult) {
                value.onSearchResult(data)
            }
        })
    }

    fun refresh() {
        CategoryRepository().loadCategories(object : ModelCallback<List<Category>> {
            override fun onFailure(msg: String) {
                // A failed category load shows up as a message through onResult rather than as an
                // empty list.
                value.onResult(msg)
            }

            override fun onSuccess(data: List<Category>) {
                value.onCategories(data)
            }
        })
    }
}
