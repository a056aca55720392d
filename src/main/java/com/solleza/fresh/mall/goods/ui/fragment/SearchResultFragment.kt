/*
 * Shows goods search results for either a keyword or a category, passed in the arguments.
 * onCreateView inflates the layout and tints the status bar. onViewCreated reads both arguments,
 * returns early when neither is set, and otherwise asks SearchPresenter for the first page.
 * Results come back through showResult, which hands only non-empty lists to the recycler.
 * togglePriceSort re-runs the search with the other sort type, and updateCarts passes cart
 * contents to the list's adapter.
 */
package com.solleza.fresh.mall.goods.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.solleza.common.utils.StatusBarHelper
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.common.ui.SearchGoodsResultRecyclerView
import com.solleza.fresh.mall.goods.adapter.GoodsAdapter as SearchAdapter
import com.solleza.fresh.mall.goods.presenter.SearchPresenter

class SearchResultFragment : Fragment(), SearchPresenter.SearchView {

    private var viewCache: HashMap<Int, View>? = null
    private lateinit var rootView: View

    private var categoryId: Int = 0

    private val presenter = SearchPresenter(this)

    /**
     * Starts at 3 and is flipped by togglePriceSort. The first search passes 3 directly rather
     * than reading this field.
     */
    private var sortType = 3

    private var searchKey = ""
    /**
     * Holds the last non-empty result, and an empty result never replaces it.
     */
    private var searchResult = SearchResult()

    companion object {
        const val KEY_CATEGORY_ID = "KEY_CATEGORY_ID"
        const val KEY_SEARCH_KEY = "KEY_SEARCH_KEY"
    }

    private fun showGoodsList(result: SearchResult) {
        // An empty list leaves the previous goods and the empty text unchanged.
        if (result.list.isNotEmpty()) {
            val recyclerView = rootView.findViewById<SearchGoodsResultRecyclerView>(R.id.recyclerView)
            rootView.findViewById<TextView>(ViewIds.tv_empty).visibility = View.GONE
            searchResult = result
            recyclerView.setGoodsList(searchResult.list, false)
        }
    }

    fun togglePriceSort() {
        // This toggles the sort type between 3 and 2 and re-runs the search from offset 0 with the
        // current key and category.
        sortType = if (sortType == 3) 2 else 3
        presenter.search(searchKey, categoryId, sortType, 0)
    }

    override fun showResult(result: SearchResult) {
        showGoodsList(result)
    }

    override fun onResult(message: String) {

    }

    fun updateCarts(carts: List<Cart>) {
        // This needs onCreateView to have run, since rootView is lateinit, and the recycler's
        // adapter must be a GoodsAdapter or the cast throws.
        val recyclerView = rootView.findViewById<SearchGoodsResultRecyclerView>(R.id.recyclerView)
        (recyclerView.adapter as SearchAdapter).applyCarts(carts)
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_search_result, container, false)
        val tintManager = StatusBarHelper(activity)
        tintManager.setStatusBarTintEnabled(true)
        tintManager.setStatusBarTintColor(0)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        categoryId = arguments.getInt(KEY_CATEGORY_ID, 0)
        searchKey = arguments.getString(KEY_SEARCH_KEY, "")
        // With neither a category nor a key, no search is sent and the recycler stays as inflated.
        if (categoryId == 0 && searchKey.isEmpty()) {
            return
        }
        val  recyclerView = rootView.findViewById<SearchGoodsResultRecyclerView>(R.id.recyclerView)
        recyclerView.isNestedScrollingEnabled = false
        // A keyword takes priority, and the category is ignored when both are set. The first
        // search uses sort type 3 to match sortType.
        if (searchKey.isNotEmpty()) {
            presenter.search(searchKey, 0, 3, 0)
        } else {
            presenter.search("", categoryId, 3, 0)
        }
    }
}
