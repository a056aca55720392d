/*
 * Shows the discovery screen as a pull-to-refresh list of page modules loaded through
 * SaleViewPresenter. initData sets up the refresh layout, the title bar and the right action
 * button, starts the first load and subscribes to EventBus. Pull-to-refresh and each
 * SwitchCityServer event then reload the page. Results arrive in showPage, which filters the
 * modules and either builds the HomeAdapter or hands it the new data.
 */
package com.solleza.fresh.mall.sale.ui

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.page.Page
import com.solleza.fresh.mall.baen.page.PageInfo
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.event.SwitchCityServer
import com.solleza.fresh.mall.home.adapter.HomeAdapter
import com.solleza.fresh.mall.sale.presenter.SaleViewPresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 发现
 */
class SaleFragment : BaseFragment()
        , SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
        , SaleViewPresenter.SaleView {

    private var refreshLayout: SwipeRefreshLayout? = null
    override fun onRefresh() {
        presenter.requestPage()
        // The spinner is cleared as soon as the request is sent, not when showPage runs, so it
        // does not wait for the result.
        refreshLayout!!.isRefreshing = false
    }

    private var pageAdapter: HomeAdapter? = null
    override fun showPage(pageInfo: PageInfo) {
        view!!.findViewById<TextView>(R.id.tv_empty).visibility = View.GONE

        // 只保留模块类型为 60 的楼层
        val list = ArrayList<Page>()
        for (page in pageInfo.pageList) {
            when(page.moduleType){
                60->{
                    list.add(page)
                }
            }
        }
        // The list on the incoming PageInfo is overwritten, so the adapter sees only the kept
        // modules. For module types 10, 60 and 60 it gets the two type-60 pages; if there are none
        // of type 60, it gets an empty list.
        pageInfo.pageList = list

        // The adapter and layout manager are created only on the first result. Later loads reuse
        // the same adapter through setPageInfo.
        if (pageAdapter == null) {
            pageAdapter = HomeAdapter(activity, pageInfo)
            view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = pageAdapter
        } else {
            pageAdapter?.setPageInfo(pageInfo)
        }
    }

    override fun onFailure(message: String) {
    }

    // Built when the fragment is constructed, with this fragment as the view it reports to.
    private val presenter = SaleViewPresenter(this)


    override fun getTitle(): String = getResString(R.string.discovery)

    override fun getLayoutId(): Int {
        return R.layout.fragment_sale
    }

    override fun initData() {
        //初始化刷新
        refreshLayout = getContentView()!!.findViewById<View>(R.id.layout_refresh) as SwipeRefreshLayout
        refreshLayout!!.setColorSchemeColors(resources.getColor(R.color.colorPrimary)
                , resources.getColor(R.color.colorPrimary)
                , resources.getColor(R.color.colorPrimary)
                , resources.getColor(R.color.colorPrimary)
        )
        refreshLayout!!.setOnRefreshListener(this)

        //初始化标题栏
        (getContentView()?.findViewById<View>(R.id.tv_title) as TextView).setText("发现")
        getContentView()?.findViewById<View>(R.id.iv_action_right)?.setOnClickListener(this)

        presenter.requestPage()


       // Registered here and unregistered in onDestroy, so city switch events reach the fragment
       // from initData until it is destroyed.
       EventBus.getDefault().register(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_action_right -> NavigationHelper.openCustomerService(context)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe
    fun onSwitchCityServer(event: SwitchCityServer) {
        presenter.requestPage()
    }

}
