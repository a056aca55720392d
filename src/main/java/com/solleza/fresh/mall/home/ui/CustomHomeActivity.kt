/*
 * Shows one home page chosen by the PAGE_ID intent extra. The page is loaded through HomePresenter
 * and drawn by HomeAdapter inside a swipe-to-refresh layout. initData starts the first load and
 * makes pull-to-refresh reload the same id. The first successful result creates the adapter and
 * list, and later results pass the new page info to that same adapter. Failures show a toast, and
 * today's recommendation is ignored.
 */
package com.solleza.fresh.mall.home.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.TodayRecommend
import com.solleza.fresh.mall.baen.page.PageInfo
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.home.adapter.HomeAdapter
import com.solleza.fresh.mall.home.presenter.HomePresenter
import com.solleza.fresh.mall.widget.BasiSwipeRefreshLayout

class CustomHomeActivity : BaseActivity(), HomePresenter.HomeView {

    companion object

    private var adapter: HomeAdapter? = null
    /**
     * The presenter is created with the activity itself as its view, so it exists before initData
     * starts the first load.
     */
    private var presenter = HomePresenter(this)
    override fun showTodayRecommend(todayRecommend: TodayRecommend) {

    }

    override fun showPageInfo(pageInfo: PageInfo) {
        // Runs only after a successful load; onResult clears the indicator after a failed one.
        // The indicator is cleared for the first load and for refreshes alike.
        findViewById<BasiSwipeRefreshLayout>(R.id.layout_refresh).isRefreshing = false
        // A null adapter marks the first successful load; refreshes go to the else branch and
        // reuse the adapter.
        if (adapter == null) {
            adapter = HomeAdapter(this, pageInfo)
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        } else {
            adapter?.setPageInfo(pageInfo)
        }
        // The title is left empty by getTitleText and set here from the page name.
        titleView.text = pageInfo.name
    }

    override fun onResult(message: String) {
        findViewById<BasiSwipeRefreshLayout>(R.id.layout_refresh).isRefreshing = false
        ToastUtil.showToast(this, message)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_custom_home
    }

    override fun getTitleText(): String {
        return ""
    }

    override fun initData() {
        val pageId = intent.getIntExtra("PAGE_ID", 0)
        // 0 is the default that getIntExtra returns, so a missing extra closes the activity just
        // as an explicit 0 does.
        if (pageId == 0) finish()
        else {
            // The refresh listener reloads the same pageId, and the result goes back through
            // showPageInfo or onResult.
            findViewById<BasiSwipeRefreshLayout>(R.id.layout_refresh).setOnRefreshListener { presenter.loadPageInfoById(pageId) }
            presenter.loadPageInfoById(pageId)
            findViewById<BasiSwipeRefreshLayout>(R.id.layout_refresh).setColorSchemeColors(resources.getColor(R.color.colorPrimary),
                    resources.getColor(R.color.colorAccent),
                    resources.getColor(R.color.colorPrimary),
                    resources.getColor(R.color.colorAccent))
        }
    }

}
