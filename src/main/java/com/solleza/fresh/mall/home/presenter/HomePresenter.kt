/*
 * Connects a HomeView to HomePageLoader and to the place-update endpoint. The default page, a page
 * chosen by id and today's recommendation come back through ModelCallback objects and are passed
 * to the view. Selecting a place sends its coordinates and builds a DeliveryScope from the reply.
 * That scope is then recorded in Hawk storage under a per-city key, in the SessionManager session
 * and in an EventBus post. Each load creates its own HomePageLoader, and the presenter keeps no
 * state between calls.
 */
package com.solleza.fresh.mall.home.presenter

import com.alibaba.fastjson.JSON
import com.orhanobut.hawk.Hawk
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.baen.Place
import com.solleza.fresh.mall.baen.TodayRecommend
import com.solleza.fresh.mall.baen.page.PageInfo
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.common.api.ApiUrls
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.DeliveryScopeHolder
import com.solleza.fresh.mall.home.HomePageLoader
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import org.greenrobot.eventbus.EventBus

/**
 * Results go to value, the HomeView given here; page load failures reach it through onResult,
 * and recommendation load failures are dropped without reaching the view.
 */
class HomePresenter(iView: HomePresenter.HomeView) : ValueHolder<HomePresenter.HomeView>(iView) {

    interface HomeView : StringCallback {

        fun showTodayRecommend(todayRecommend: TodayRecommend)

        fun showPageInfo(pageInfo: PageInfo)
    }

    fun loadPageInfo() {
        val loader = HomePageLoader()
        loader.loadDefaultHomePage(object : ModelCallback<PageInfo> {
            override fun onFailure(message: String) {
                value.onResult(message)
            }

            override fun onSuccess(pageInfo: PageInfo) {
                value.showPageInfo(pageInfo)
            }
        })
    }

    fun loadPageInfoById(pageId: Int) {
        val loader = HomePageLoader()
        loader.loadHomePage(pageId, object : ModelCallback<PageInfo> {
            override fun onFailure(message: String) {
                value.onResult(message)
            }

            override fun onSuccess(pageInfo: PageInfo) {
                value.showPageInfo(pageInfo)
            }
        })
    }

    fun selectPlace(place: Place) {
        // The capacity is 2 because there are exactly two parameters; LinkedHashMap keeps lng
        // ahead of lat in insertion order.
        val param = LinkedHashMap<String, String>(2)
        param["lng"] = place.lng.toString()
        param["lat"] = place.lat.toString()

        VolleyClient.instance().get(ApiUrls.updatePlace(), param, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, msg: String) {
                // The base adapter's failure handling runs first, before the message reaches the
                // view.
                super.onFailure(code, msg)
                value.onResult(msg)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                val deliveryScope = JSON.parseObject(response.data, DeliveryScope::class.java)
                // The server's scope is overwritten with the chosen place's name, address and
                // coordinates, so the stored scope describes what the user picked.
                deliveryScope.name = place.name
                deliveryScope.address = place.address
                deliveryScope.lat = place.lat
                deliveryScope.lng = place.lng
                // If nothing is stored under the city key, the value from ApiUrls.cityByAreaCode
                // is used instead.
                val city = Hawk.get("HAWK_KEY_CITY_DATA", ApiUrls.cityByAreaCode("0591"))
                // Prefixing the city code gives one stored scope per city, so choosing a place in
                // one city leaves the other cities' scopes untouched.
                val key = "delivery" + city.cityCode
                Hawk.put(key, deliveryScope)
                SessionManager.getInstance().deliveryScope = deliveryScope
                // Storage and session are updated before the post, so subscribers reading
                // SessionManager on this event see the new scope.
                EventBus.getDefault().post(DeliveryScopeHolder(deliveryScope))
            }

        })
    }

    fun loadTodayRecommend() {
        HomePageLoader().loadTodayRecommend(object : ModelCallback<TodayRecommend> {
            override fun onSuccess(data: TodayRecommend) {
                value.showTodayRecommend(data)
            }

            override fun onFailure(message: String) {

            }
        })
    }
}
