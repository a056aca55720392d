/*
 * Drives a shop home screen that finds the user's city and nearest service point, then loads and
 * shows a page of modules with a tabbed goods list below it. A one-shot AMap location fix starts a
 * cloud search around that position. The first hit becomes the session place, which
 * checkCurrentPlace hands to HomePresenter. The presenter calls back into showPageInfo, which
 * fills the module list, rebuilds the tabs through bindPageInfo and then asks for the daily
 * recommendation. EventBus events registered in initData refresh the page, switch city or push
 * cart changes into the tab fragments, and scroll polling through scrollHandler slides the
 * floating image in and out.
 */
package com.solleza.fresh.mall.main.ui.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import com.amap.api.services.cloud.CloudItemDetail
import com.amap.api.services.cloud.CloudResult
import com.amap.api.services.cloud.CloudSearch
import com.amap.api.services.core.LatLonPoint
import com.orhanobut.hawk.Hawk
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.ui.activity.SelectAddressActivity
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.baen.Place
import com.solleza.fresh.mall.baen.TodayRecommend
import com.solleza.fresh.mall.baen.page.Content
import com.solleza.fresh.mall.baen.page.Page
import com.solleza.fresh.mall.baen.page.PageContent57
import com.solleza.fresh.mall.baen.page.PageInfo
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.common.ui.SearchGoodsFragment as SearchGoodsListFragment
import com.solleza.fresh.mall.event.ClearCart
import com.solleza.fresh.mall.event.DeliveryScopeHolder
import com.solleza.fresh.mall.event.RefreshGlobalCartData
import com.solleza.fresh.mall.event.SwitchCityServer
import com.solleza.fresh.mall.goods.ui.activity.SearchActivity
import com.solleza.fresh.mall.home.adapter.HomeAdapter
import com.solleza.fresh.mall.home.adapter.HomeFragmentAdapter
import com.solleza.fresh.mall.home.presenter.HomePresenter
import com.solleza.fresh.mall.main.ui.activity.InviteActivity
import com.solleza.fresh.mall.main.ui.activity.LoginActivity
import com.solleza.fresh.mall.widget.DachshundTabLayout
import com.solleza.fresh.mall.widget.WrapHeightViewPager

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_top.*
import kotlinx.android.synthetic.main.fragment_top.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import rx.Observable
import rx.Observer

class TopFragment : BaseFragment(), MessageHandlerView, HomePresenter.HomeView {

    private var pageAdapter: HomeAdapter? = null
    private var refreshListener: OnRefreshListener? = null
    /**
     * Scroll offset seen at the previous poll; when the next poll reads the same value, scrolling
     * is taken to have stopped.
     */
    private var lastScrollY: Int = 0
    /**
     * True between ACTION_DOWN and ACTION_UP on the scroll view, so a finger holding the page
     * still does not count as stopped.
     */
    private var isTouching: Boolean = false
    private val presenter = HomePresenter(this)
    /**
     * Delayed scroll checks are posted on this handler, and handleMessage picks them out by
     * scrollMessageWhat.
     */
    private val scrollHandler: Handler = ActivityHandler(this)
    private val scrollMessageWhat = -9983761

    /**
     * One tab fragment per tab of the last page module, in tab order, so an index here matches
     * both the tab position and the ViewPager item.
     */
    private val fragments = arrayListOf<SearchGoodsListFragment>()

    override fun getLayoutId() = R.layout.fragment_top

    override fun initData() {

        rootView?.layout_refresh?.setColorSchemeColors(
            resources.getColor(R.color.colorPrimary),
            resources.getColor(R.color.colorAccent),
            resources.getColor(R.color.colorPrimary),
            resources.getColor(R.color.colorAccent))
        // Refresh is allowed only when a delivery scope is stored under "delivery" plus the stored
        // city code, which falls back to the default city server; otherwise the user is sent to
        // pick an address and the spinner is stopped by hand.
        refreshListener = OnRefreshListener {
            val deliveryScope = Hawk.get<DeliveryScope>("delivery"
                    + Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591")).cityCode)
            if (deliveryScope == null) {
                ToastUtil.showToast(context, "请选择当前地址!")
                startActivity(Intent(context, SelectAddressActivity::class.java))
                rootView?.layout_refresh?.isRefreshing = false
            } else presenter.loadPageInfo()
        }
        rootView?.layout_refresh?.setOnRefreshListener(refreshListener)

        // The non-null cast throws if rootView is missing, so initData must run after the view is
        // inflated.
        val tvLeft = rootView?.findViewById<View>(R.id.tv_action_left) as TextView
        tvLeft.text = "定位中..."
        tvLeft.setOnClickListener {
            AnalyticsHelper.getInstance().trackEvent(context, "EVENT_TOP_LOCATION_SELECT_CLICK")
            startActivity(Intent(context, SelectAddressActivity::class.java))
        }

        val ivSearch = rootView?.findViewById<View>(R.id.iv_action_search) as ImageView
        ivSearch.setOnClickListener {
            startActivity(Intent(context, SearchActivity::class.java))
            AnalyticsHelper.getInstance().trackEvent(context, "EVENT_TOP_SEARCH_CLICK")
        }
        (rootView?.findViewById<View>(R.id.iv_action_gm) as ImageView).setOnClickListener {
            NavigationHelper.openCustomerService(activity)
        }
        ivSearch.visibility = View.VISIBLE

        // This default handler is replaced by showFloatImage once a page brings a floating image
        // module.
        rootView?.findViewById<View>(R.id.iv_float)?.setOnClickListener {
            if (SessionManager.getInstance().isLoggedIn) {
                startActivity(Intent(context, InviteActivity::class.java))
            } else {
                startActivity(Intent(context, LoginActivity::class.java))
            }
        }

        //获取系统位置服务
        startLocation()
        // Registered here and unregistered in onDestroy, so events keep arriving after the view is
        // gone until the fragment itself is destroyed.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Chains two async steps: the location listener starts a cloud search, and the cloud search
     * listener stores the place and moves on to checkCurrentPlace.
     */
    private fun startLocation() {

        val locationClient: AMapLocationClient = AMapLocationClient(context)
        val option = AMapLocationClientOption()
        val search = CloudSearch(context)
        // Each fix first stores the default city server in Hawk, so the city data read by the
        // refresh listener starts from that default.
        locationClient.setLocationListener { aMapLocation ->
            Hawk.put("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591"))
            // Only the three listed city codes are searched at the real position; any other code,
            // including an empty one from a failed fix, falls back to the default city and fixed
            // coordinates.
            if (aMapLocation.cityCode == "0591" || aMapLocation.cityCode == "0592" || aMapLocation.cityCode == "0596") {
                SessionManager.getInstance().cityCode = aMapLocation.cityCode
                // Searches the city's map table for items within a 500 m circle around the fix.
                val bound = CloudSearch.SearchBound(LatLonPoint(aMapLocation.latitude, aMapLocation.longitude), 500)
                val server = ApiConstants.getCityServer(aMapLocation.cityCode)
                search.searchCloudAsyn(CloudSearch.Query(server.mapTableId, "", bound))
            } else {
                SessionManager.getInstance().cityCode = "0591"
                val bound = CloudSearch.SearchBound(LatLonPoint(26.074268, 119.296389), 500)
                val server = ApiConstants.getCityServer("0591")
                search.searchCloudAsyn(CloudSearch.Query(server.mapTableId, "", bound))
            }
        }

        search.setOnCloudSearchListener(object : CloudSearch.OnCloudSearchListener {
            override fun onCloudItemDetailSearched(result: CloudItemDetail, code: Int) {
            }

            override fun onCloudSearched(cloudResult: CloudResult?, code: Int) {
                // The search result ends location updates. isOnceLocation already asks for a
                // single fix. A failed search brings no result and is handled as an empty one.
                locationClient.stopLocation()
                if (cloudResult == null || cloudResult.clouds.isEmpty()) {
                    startActivity(Intent(context, SelectAddressActivity::class.java))
                } else {
                    // Only the first hit is used; its id must parse as an Int, since toInt throws
                    // on any other text.
                    val cloudItem = cloudResult.clouds[0]
                    SessionManager.getInstance().place = Place(cloudItem.id.toInt(), cloudItem.title,
                        cloudItem.snippet, cloudItem.latLonPoint.latitude, cloudItem.latLonPoint.longitude)
                    checkCurrentPlace()
                    getLoadingDialog()?.dismiss()
                }
            }
        })
        // With isOnceLocation set, the listener is expected to fire once and start a single cloud
        // search.
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        option.isOnceLocation = true
        locationClient.setLocationOption(option)
        locationClient.startLocation()
    }

    /**
     * Picks which place the presenter selects: the located place, or saved records lying close to
     * it.
     */
    private fun checkCurrentPlace() {
        val currentLocationPlace = SessionManager.getInstance().place
        val records = Hawk.get("HAWK_KEY_USER_SELECT_PLACE_RECORD", ArrayList<Place>())
        if (records.isEmpty()) {
            presenter.selectPlace(currentLocationPlace)
        } else {
            // 优先使用距当前定位100米内的已保存地址
            var matched = false
            // The loop does not stop at the first match, so each record within range is passed to
            // selectPlace in list order.
            for (record in records) {
                if (CoordinateConverter.calculateLineDistance(DPoint(currentLocationPlace.lat, currentLocationPlace.lng),
                        DPoint(record.relatedLat, record.relatedLng)) <= 100) {
                    matched = true
                    presenter.selectPlace(record)
                }
            }
            if (!matched) {
                presenter.selectPlace(currentLocationPlace)
            }
        }
    }

    /**
     * Runs when a delivery scope is chosen: it shows the scope name, reloads the page and picks
     * the today or tomorrow icon.
     */
    @Subscribe
    fun onSelectAddressUpdate(event: DeliveryScopeHolder) {
        val tvLeft = rootView?.findViewById<View>(R.id.tv_action_left) as TextView
        tvLeft.text = event.deliveryScope.name
        rootView?.layout_refresh?.isRefreshing = true
        // Setting isRefreshing alone does not call the listener in SwipeRefreshLayout, so
        // onRefresh is called directly to run the delivery check and load.
        refreshListener?.onRefresh()
        val ivRight = rootView?.findViewById<View>(R.id.iv_delivery_scope) as ImageView
        // Only scopeType 1 gets the today icon; every other value, including unknown ones, gets
        // the tomorrow icon.
        if (event.deliveryScope.scopeType != 1) {
            ivRight.setImageResource(R.mipmap.ic_tomorrow_to)
        } else {
            ivRight.setImageResource(R.mipmap.ic_today_to)
        }

    }

    @Subscribe
    fun onSwitchCityServer(event: SwitchCityServer) {
        presenter.loadPageInfo()
    }

    /**
     * Pushes the new cart contents into each tab fragment so their quantity displays stay in step.
     */
    @Subscribe
    fun refreshGlobalCartData(event: RefreshGlobalCartData) {
        if (!fragments.isEmpty()) {
            fragments.forEach { it.updateCarts(event.carts) }
        }
    }

    @Subscribe
    fun clearCartData(event: ClearCart) {
        if (!fragments.isEmpty()) {
            fragments.forEach { it.clearCarts() }
        }
    }

    /**
     * Returns the live list that bindPageInfo clears and refills, so callers see the tabs of the
     * latest page.
     */
    fun getFragments(): ArrayList<SearchGoodsListFragment> {
        return fragments
    }

    /**
     * Expects a non-empty pageList whose last entry carries PageContent57; an empty list or
     * another content type throws here.
     */
    private fun bindPageInfo(pageInfo: PageInfo) {
        val tabContent = pageInfo.pageList[pageInfo.pageList.size - 1].realContent as PageContent57
        val tabs = tabContent.tabs
        val dataSet = arrayListOf<Page>()
        // Pages of moduleType 61 are taken out of the list and shown as the floating image instead
        // of as list modules.
        pageInfo.pageList.forEach {
            if (it.moduleType != 61) {
                dataSet.add(it)
            } else {
                val content = it.realContent as Content
                showFloatImage(content)
            }
        }

        pageInfo.pageList = dataSet

        val viewPager = view!!.findViewById<WrapHeightViewPager>(R.id.viewPager)
        val tabLayout = view!!.findViewById<DachshundTabLayout>(R.id.tabLayout)
        val tabLayoutTop = view!!.findViewById<DachshundTabLayout>(R.id.tabLayoutTop)
        val scrollView = view!!.findViewById<NestedScrollView>(R.id.scrollView)

        val titles = arrayListOf<String>()
        // Old fragments are dropped on each load, so cart events reach only the tabs of the
        // current page.
        fragments.clear()
        for (tab in tabs) {
            val fragment = SearchGoodsListFragment()
            titles.add(tab.value)
            val tabArgs = Bundle()
            tabArgs.putSerializable("KEY_GOODS_TAB_PAGE", tab)
            fragment.arguments = tabArgs
            fragments.add(fragment)
        }
        val adapter = HomeFragmentAdapter(activity.supportFragmentManager, fragments, titles)
        viewPager.adapter = adapter
        // Keeping every tab alive means each fragment's scrollPosition survives switching tabs.
        viewPager.offscreenPageLimit = tabs.size //预加载缓存
        tabLayout.setupWithViewPager(viewPager)//关联到TabLayout
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)

        // Both tab strips follow the same pager; tabLayoutTop is the pinned copy shown once the
        // page scrolls past tabLayout.
        tabLayoutTop.setupWithViewPager(viewPager)
        tabLayoutTop.setTabMode(TabLayout.MODE_SCROLLABLE)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Restores the page offset for the chosen tab only while the tab strip is pinned.
            // Example: maxY 300, scrollY 450, saved position 600 scrolls to 600; saved position 0
            // scrolls to 300, the top of the tab content.
            override fun onTabSelected(tab: TabLayout.Tab) {
                AnalyticsHelper.getInstance().trackEventWithParam(context, "EVENT_TOP_TAB_CLICK", tab.text.toString())
                val scrollPosition = fragments[tab.position].scrollPosition
                if (scrollPosition != 0 && scrollView.scrollY > viewPager.getMaxYShouldScroll() && viewPager.getMaxYShouldScroll() > 0) {
                    scrollView.scrollTo(0, scrollPosition)
                }
                if (scrollPosition == 0 && scrollView.scrollY > viewPager.getMaxYShouldScroll() && viewPager.getMaxYShouldScroll() > 0) {
                    scrollView.scrollTo(0, viewPager.getMaxYShouldScroll())
                }
            }
        })

        viewPager.setScrollView(scrollView)
        // While scrollY is at or beyond tabLayout's y, the pinned strip shows and the offset is
        // saved for the current tab. Example: tabLayout at y 300 and scrollY 450 saves 450.
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            viewPager.setFirstItemY(scrollY)
            if (scrollY >= tabLayout.y.toInt()) {
                tabLayoutTop.visibility = View.VISIBLE
                viewPager.setMaxYShouldScroll(tabLayout.y.toInt())
                fragments[viewPager.currentItem].scrollPosition = scrollY
            } else tabLayoutTop.visibility = View.GONE
            // Equality means the scroll view sits at its very bottom, which asks the adapter to
            // refresh the current tab's fragment.
            if (scrollView.getChildAt(0).height - scrollView.height == scrollView.scrollY) {
                adapter.refreshFragment(viewPager.currentItem)
            }
        }

        // Each ACTION_UP starts an 80 ms polling loop in handleMessage that tracks the fling until
        // it stops. Returning false leaves the touch to the scroll view.
        scrollView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> isTouching = true

                MotionEvent.ACTION_UP -> {
                    isTouching = false
                    scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(scrollMessageWhat, scrollView), 80)
                }
            }
            false
        }

    }

    /**
     * Tracks the last requested state so repeated calls do not restart the animations.
     */
    private var isTopVisible = true

    /**
     * Hiding slides iv_float 40 dp to the right in 200 ms. Showing slides it back after a 1500 ms
     * delay, so it returns only after the page has been still for a while.
     */
    private fun setTopVisible(visible: Boolean) {
        if (isTopVisible != visible) {
            if (visible) {
                AnimatorSet().apply {
                    play(ObjectAnimator.ofFloat(iv_float, "translationX", 0f))
                    duration = 300L
                    startDelay = 1500L
                }.start()
            } else {
                AnimatorSet().apply {
                    play(ObjectAnimator.ofFloat(iv_float, "translationX", ToastUtil.dp2px(context, 40f).toFloat()))
                    duration = 200L
                }.start()
            }
            isTopVisible = visible
        }

    }

    /**
     * Shows the module's image on the floating view and replaces its click handler with the
     * module's deep link.
     */
    private fun showFloatImage(page: Content) {
        val floatView = rootView?.findViewById<View>(R.id.iv_float) as ImageView
        floatView.visibility = View.VISIBLE
        ImageLoadUtils.loadImageOrPlaceholder(page.src, floatView, activity)

        floatView.setOnClickListener {
            NavigationHelper.handleDeepLink(context, page.url)
        }
    }

    /**
     * The cast runs before the what check, so every message on this handler must carry a View.
     */
    override fun handleMessage(msg: Message) {
        val view = msg.obj as View
        // The else belongs to the inner test, so it runs while the view still moves or is touched.
        // Example: last 200, now 260 hides, stores 260 and polls again; the next poll at 260 with
        // no touch shows the image and ends the loop.
        if (msg.what == scrollMessageWhat) if (lastScrollY == view.scrollY && !isTouching) {
            setTopVisible(true)
        } else {
            setTopVisible(false)
            lastScrollY = view.scrollY
            scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(scrollMessageWhat, view), 80)
        }
    }

    /**
     * Answer to loadPageInfo; the RecyclerView and its adapter are built on the first page only,
     * and later pages go through setPageInfo.
     */
    override fun showPageInfo(pageInfo: PageInfo) {
        layout_refresh?.isRefreshing = false
        if (pageAdapter == null) {
            pageAdapter = HomeAdapter(activity, pageInfo)
            val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = pageAdapter
            // Nested scrolling is off so the outer NestedScrollView does all scrolling and its
            // listener sees every offset.
            recyclerView.isNestedScrollingEnabled = false
        } else {
            pageAdapter?.setPageInfo(pageInfo)
        }
        bindPageInfo(pageInfo)
        // The daily recommendation is requested only after a page has loaded.
        presenter.loadTodayRecommend()
    }

    /**
     * Any presenter message ends the refresh spinner, so a failed load does not leave it spinning.
     */
    override fun onResult(message: String) {
        rootView?.layout_refresh?.isRefreshing = false
    }

    override fun showTodayRecommend(todayRecommend: TodayRecommend) {
        // The default of 0 means a first run always counts as more than a day old.
        val times = Hawk.get("HAWK_KEY_TODAY_RECOMMEND_TIME_RECORD", 0L)

        val curTime = System.currentTimeMillis()
        // Shows at most once per 24 hours. Example: a record from 90000 seconds ago passes, one
        // from 3600 seconds ago does not.
        if ((curTime - times) / 1000 > 24 * 60 * 60) {
            val dialog = com.orhanobut.dialogplus.DialogPlus.newDialog(this.context)
                .setContentHolder(com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_today_recommend))
                .setCancelable(true).setGravity(Gravity.CENTER).setContentBackgroundResource(R.color.transparent)
                .create()
            val ivTop = dialog.holderView.findViewById<View>(R.id.iv_pic_title) as ImageView
            val iv1 = dialog.holderView.findViewById<View>(R.id.iv_pic_1) as ImageView
            val iv2 = dialog.holderView.findViewById<View>(R.id.iv_pic_2) as ImageView
            val ivClose = dialog.holderView.findViewById<View>(R.id.iv_close) as ImageView
            ImageLoadUtils.loadImageOrPlaceholder(todayRecommend.titlePicture, ivTop, activity)
            ImageLoadUtils.loadImageOrPlaceholder(todayRecommend.goodsPicture1, iv1, activity)
            ImageLoadUtils.loadImageOrPlaceholder(todayRecommend.goodsPicture2, iv2, activity)

            ivClose.setOnClickListener { dialog.dismiss() }
            iv1.setOnClickListener {
                NavigationHelper.handleDeepLink(activity, "goods=" + todayRecommend.goodsId1)
                dialog.dismiss()
            }
            iv2.setOnClickListener {
                NavigationHelper.handleDeepLink(activity, "goods=" + todayRecommend.goodsId2)
                dialog.dismiss()
            }

            // take(3) on a one-second interval completes after about three ticks, and the dialog
            // opens in onCompleted on the main thread, so it appears about 3 s later.
            Observable.interval(1L, TimeUnit.SECONDS)
                .take(3)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onError(e: Throwable) {

                    }

                    override fun onCompleted() {
                        dialog.show()
                    }

                    override fun onNext(l: Long?) {
                    }
                })


            // The time is stored when the dialog is scheduled, not when it appears, so the 24-hour
            // window counts from here.
            Hawk.put("HAWK_KEY_TODAY_RECOMMEND_TIME_RECORD", System.currentTimeMillis())
        }
    }

    override fun getTitle() = "示例商城"

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
