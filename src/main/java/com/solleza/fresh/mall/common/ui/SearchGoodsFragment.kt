/*
 * Shows the goods for one tab, filtered by tag or category, in a paged list. The first page is
 * requested while the view is created, using the tab passed in the arguments, and loadMore
 * requests each later page. Every page is merged into searchResult, and the size of its list gives
 * the offset for the next request. When the server reports no next page, updateHeader sets the
 * footer text, shows the ad banner sized before the first draw, and raises the list's bottom
 * margin to leave room for the banner.
 */
package com.solleza.fresh.mall.common.ui

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.solleza.common.utils.StatusBarHelper
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.SearchGoodsItem
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.baen.page.PageTabCell
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.goods.adapter.GoodsAdapter as SearchAdapter
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class SearchGoodsFragment : Fragment() {

    private val goodsItems = ArrayList<SearchGoodsItem>()

    /**
     * Replaced by the tab read from the arguments; if there is none, the defaults stay and no
     * request is made.
     */
    private var tabCell = PageTabCell()

    /**
     * Kept after onDestroyView, so a new onCreateView reuses the same inflated hierarchy instead
     * of inflating again.
     */
    private var rootView: View? = null

    /**
     * Banner height worked out in the pre-draw pass; it stays 0 until that pass runs, and
     * updateHeader reads it.
     */
    private var adHeight: Int = 0

    /**
     * Holds every page loaded so far; its list size is the offset used by loadMore.
     */
    private var searchResult = SearchResult()

    /**
     * Created lazily by getViewById and emptied when the view is destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null

    var scrollPosition: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // On a second call the cached view may still be attached to its old container, and Android
        // rejects adding a view that already has a parent, so it is detached first.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_goods_list, container, false)
            initTabPage()
            val helper = StatusBarHelper(activity)
            helper.setLightStatusBar(true)
            helper.setStatusBarTintColor(Color.TRANSPARENT)
        } else {
            (rootView?.parent as ViewGroup?)?.removeView(rootView)
        }
        return rootView
    }

    /**
     * An empty page changes nothing. The first non-empty page replaces searchResult and resets the
     * list. Later pages are added both to searchResult and to the list, so both stay the same
     * length.
     */
    private fun appendResult(result: SearchResult) {
        if (result.list.isNotEmpty()) {
            val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as SearchGoodsResultRecyclerView
            if (searchResult.list.isEmpty()) {
                searchResult = result
                recyclerView.setGoodsList(searchResult.list, false)
            } else {
                searchResult.list.addAll(result.list)
                recyclerView.appendSearchResults(result.list)
            }
        }
    }

    private fun setEmptyVisible(visible: Boolean) {
        rootView?.findViewById<View>(R.id.tv_empty)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Runs before onCreateView returns, while the fragment's view is still null, so it searches
     * rootView directly rather than using getViewById.
     */
    private fun initTabPage() {
        arguments?.let {
            val tab = it.getSerializable("KEY_GOODS_TAB_PAGE")
            if (tab != null) {
                tabCell = tab as PageTabCell
                val params = LinkedHashMap<String, Any>(4)
                // Type 1 filters by the tab's value and type 2 by its key; any other type sends
                // neither, leaving only the warehouse and sort fields.
                if (tabCell.type == 1) {
                    params["goodsTag"] = tabCell.value
                } else if (tabCell.type == 2) {
                    params["categoryId"] = tabCell.key
                }
                params["warehouseId"] = SessionManager.getInstance().warehouseId
                params["sortType"] = "1"
                val criteria = LinkedHashMap<String, Any>(2)
                criteria["limit"] = 15
                // The first page always starts at offset 0 and asks for 15 items.
                criteria["offset"] = 0
                val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as SearchGoodsResultRecyclerView
                recyclerView.isNestedScrollingEnabled = false
                VolleyClient.getInstance().postWithBody(ApiConstants.ApiUrls.getSearchGoodsUrl(), criteria, JSON.toJSONString(params), object : ResponseListenerAdapter() {
                    override fun onFailure(errorCode: Int, errorMsg: String) {
                        super.onFailure(errorCode, errorMsg)
                    }

                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        val result = JSON.parseObject(response.data, SearchResult::class.java)
                        // A single page with no next page already completes the list, so the
                        // footer and banner are updated at once.
                        if (!result.hasNextPage) {
                            updateHeader()
                        }
                        appendResult(result)
                        // An empty first page hides the footer text.
                        if (result.list.isEmpty()) {
                            rootView?.findViewById<View>(R.id.tv_more)?.visibility = View.GONE
                        }
                    }
                })

                val ad = rootView?.findViewById<View>(R.id.iv_ad) as ImageView
                // A fixed 30dp gap below the list, used until the banner is shown.
                val bottomMargin = ToastUtil.dp2px(activity, 30f)
                if (tabCell.src.isNotEmpty()) {
                    ImageLoadUtils.loadImageOrPlaceholder(tabCell.src, ad, activity)
                    ad.setOnClickListener { NavigationHelper.handleDeepLink(context, tabCell.url) }
                    // Size the ad banner from its measured width before the first draw
                    ad.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        // Removes itself so it runs only once. For example, a measured width of
                        // 590 gives a height of (590 / 2.95).toInt() = 200. The banner is then
                        // hidden until updateHeader shows it.
                        override fun onPreDraw(): Boolean {
                            ad.viewTreeObserver.removeOnPreDrawListener(this)
                            val width = ad.measuredWidth
                            val height = (width / 2.95).toInt()
                            val newParams = ad.layoutParams
                            newParams.height = height
                            ad.layoutParams = newParams
                            val rlParam = recyclerView.layoutParams as RelativeLayout.LayoutParams
                            rlParam.setMargins(0, 0, 0, bottomMargin)
                            recyclerView.layoutParams = rlParam
                            adHeight = height
                            ad.visibility = View.GONE
                            return true
                        }
                    })
                } else {
                    ad.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Runs only when a response reports no next page. Without an ad source it only changes the
     * footer text.
     */
    private fun updateHeader() {
        (rootView?.findViewById<View>(R.id.tv_more) as TextView).text = "- 左右滑动切换分类 -"
        if (tabCell.src.isNotEmpty()) {
            rootView?.findViewById<View>(R.id.iv_ad)?.visibility = View.VISIBLE
            val recyclerView = getViewById(ViewIds.recyclerView) as SearchGoodsResultRecyclerView?
            if (recyclerView != null) {
                val rlParam = recyclerView.layoutParams as RelativeLayout.LayoutParams
                // Continuing the example, the bottom margin becomes 200 plus 30dp, which leaves
                // room for the banner that is now visible under the list.
                rlParam.setMargins(0, 0, 0, adHeight + ToastUtil.dp2px(context, 30f))
                recyclerView.layoutParams = rlParam
            }
        }
    }

    /**
     * Must be called after onCreateView, because it casts the list found in rootView and its
     * adapter with no null check.
     */
    fun updateCarts(carts: List<Cart>) {
        val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as SearchGoodsResultRecyclerView
        val adapter = recyclerView.adapter as SearchAdapter
        adapter.applyCarts(carts)
    }

    /**
     * Returns null when the fragment has no view. A lookup that finds nothing stores null, so the
     * next call searches again.
     */
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Sends the same filters as the first request. The offset is the number of items loaded so
     * far; for example, after two full pages it is 30.
     */
    fun loadMore() {
        val params = LinkedHashMap<String, Any>(4)
        if (tabCell.type == 1) {
            params["goodsTag"] = tabCell.value
        } else if (tabCell.type == 2) {
            params["categoryId"] = tabCell.key
        }
        params["warehouseId"] = SessionManager.getInstance().warehouseId
        params["sortType"] = "1"
        val criteria = LinkedHashMap<String, Any>(2)
        criteria["limit"] = 15
        criteria["offset"] = searchResult.list.size
        VolleyClient.getInstance().postWithBody(ApiConstants.ApiUrls.getSearchGoodsUrl(), criteria, JSON.toJSONString(params), object : ResponseListenerAdapter() {
            override fun onFailure(errorCode: Int, errorMsg: String) {
                super.onFailure(errorCode, errorMsg)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                val result = JSON.parseObject(response.data, SearchResult::class.java)
                if (!result.hasNextPage) {
                    updateHeader()
                }
                appendResult(result)
                // After any successful page, the empty-state view is hidden.
                setEmptyVisible(false)
            }
        })
    }

    /**
     * Has the same precondition as updateCarts, since it reaches the adapter the same way.
     */
    fun clearCarts() {
        val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as SearchGoodsResultRecyclerView
        val adapter = recyclerView.adapter as SearchAdapter
        adapter.clearCartNums()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Cached views belong to the destroyed view, so they are dropped. The next getViewById then
     * searches the new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
