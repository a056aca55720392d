/*
 * Lets the user pick a delivery address or switch the service city, then stores the delivery scope
 * the server returns for the chosen address's coordinates. The city is read from Hawk under
 * "HAWK_KEY_CITY_DATA", falling back to ApiConstants.getCityServer("0591"). Each city's scope is
 * cached under "delivery" plus its city code, and the back key and toolbar arrow check that key
 * before leaving. The presenter loads addresses on resume and after a city tap, then calls back
 * into showAddresses, whose rows fetch the scope, cache it, post it on EventBus, record the place
 * and finish.
 */
package com.solleza.fresh.mall.address.ui.activity

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import com.orhanobut.hawk.Hawk
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.presenter.AddressPresenter
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.CityServer
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.baen.Place
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.DeliveryScopeHolder
import com.solleza.fresh.mall.event.SwitchCityServer
import com.solleza.fresh.mall.main.ui.activity.LoginActivity
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

import kotlinx.android.synthetic.main.activity_select_address.*
import org.greenrobot.eventbus.EventBus

import java.util.ArrayList
import java.util.Comparator

/**
 * 选择收货地址
 */
class SelectAddressActivity : BaseActivity(), AddressPresenter.AddressView {

    override fun getLayoutId(): Int {
        return R.layout.activity_select_address
    }

    override fun getTitleText(): String {
        return "选择收货地址"
    }

    /**
     * Wires the map shortcut and the add/login button, reads the cached scope for the current
     * city, then builds the city selector and the toolbar back handling.
     */
    override fun initData() {
        tv_to_map.setOnClickListener {
            var intent = Intent(this, MapActivity::class.java)
            intent.putExtra("KEY_FROM_ACTIVITY", "SelectAddressActivity")
            startActivity(intent)
            AnalyticsHelper.getInstance().trackEvent(this, "EVENT_SELECT_ADDRESS_TO_LOCATION")
        }

        // The label is set again in onResume, so returning from LoginActivity shows the logged-in
        // text.
        if (SessionManager.getInstance().isLoggedIn) {
            tv_action_address.text = "新增收货地址"
        } else {
            tv_action_address.text = "去登录"
        }
        tv_action_address.setOnClickListener {
            if (SessionManager.getInstance().isLoggedIn) {
                AnalyticsHelper.getInstance().trackEvent(this, "EVENT_SELECT_ADDRESS_TO_ADD_NEW_ADDRESS")
                startActivity(Intent(this, AddressActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        var city = Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591"))
        // Hawk.get yields null when no scope was cached for this city code, hence the nullable
        // cast.
        deliveryScope = Hawk.get<DeliveryScope>("delivery"+city.cityCode) as DeliveryScope?

        setupCitySelector()
        initToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // initialCity is read once when the activity is constructed, so the event fires only if
        // the cached city differs at destroy time; switching away and back to the starting city
        // posts nothing.
        if (initialCity.cityCode != Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591")).cityCode) {
            EventBus.getDefault().post(SwitchCityServer())
        }
    }

    /**
     * The back key is consumed (returns true) with a toast while no scope is cached for the
     * current city; any other key, or back with a scope present, falls to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var city = Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591"))
        var deliveryScope = Hawk.get<DeliveryScope>("delivery"+city.cityCode) as DeliveryScope?
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (deliveryScope == null) {
                ToastUtil.showToast(this, "必须选择地址才可使用其他功能!")
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Addresses are only requested for a logged-in session; otherwise the list keeps whatever
        // it last showed.
        if (SessionManager.getInstance().isLoggedIn) {
            presenter.loadAddresses()
        }
        if (SessionManager.getInstance().isLoggedIn) {
            tv_action_address.text = "新增收货地址"
        } else {
            tv_action_address.text = "去登录"
        }
    }

    /**
     * Field initializers run at construction, before initData, so this captures the city as it was
     * on entry.
     */
    private val initialCity: CityServer = Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591"))

    private var deliveryScope: DeliveryScope? = null

    /**
     * The presenter gets this activity as its AddressView and reports back through onResult and
     * showAddresses.
     */
    private val presenter: AddressPresenter = AddressPresenter(this)

    private var addressAdapter: ItemAdapter<Address>? = null

    override fun onDefaultSet() {

    }

    override fun onAddressDeleted(id: Int) {

    }

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    /**
     * An empty list hides the recycler and shows the empty text and logo, but the adapter is still
     * rebuilt below with that empty list.
     */
    override fun showAddresses(addressList: List<Address>) {
        if (addressList.isNotEmpty()) {
            rv_address.visibility = View.VISIBLE
            tv_empty.visibility = View.GONE
            tv_empty_logo.visibility = View.GONE
        } else {
            rv_address.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
            tv_empty_logo.visibility = View.VISIBLE
        }

        // Sorting happens in place, so the adapter built from addressList below sees the sorted
        // order.
        val sortedAddresses = addressList as ArrayList<Address>
        // Lists of zero or one entries need no sorting.
        if (sortedAddresses.size > 1) {
            sortedAddresses.sortWith(AddressDefaultComparator<Address>())
        }
        rv_address.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        addressAdapter = ItemAdapter(R.layout.item_address_select, addressList,
                { view, address ->
                    bindAddressItem(view, address)
                },
                null)
        rv_address.adapter = addressAdapter
    }

    /**
     * Fills one address row with the edit icon hidden; a scopeType other than 1 or 2 leaves the
     * scope label's text unchanged.
     */
    private fun bindAddressItem(view: View, address: Address) {
        view.findViewById<TextView>(R.id.tv_name).text = address.userName
        view.findViewById<TextView>(R.id.tv_address).text = address.name + "  " + address.street
        view.findViewById<TextView>(R.id.tv_phone).text = address.phone
        view.findViewById<TextView>(R.id.tv_tag).text = address.tag
        view.findViewById<ImageView>(R.id.iv_edit).visibility = View.GONE
        if (address.scopeType == 1) {
            view.findViewById<TextView>(R.id.tv_scope_type).text = "即时达"
        } else if (address.scopeType == 2) {
            view.findViewById<TextView>(R.id.tv_scope_type).text = "明日达"
        }
        view.findViewById<View>(R.id.line_post_1).visibility = View.INVISIBLE
        view.findViewById<View>(R.id.line_post_2).visibility = View.INVISIBLE
        // A row tap asks the server for the scope at the address's lng/lat; on failure the server
        // message is toasted and the screen stays open.
        view.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
            var params = mutableMapOf<String, String>()
            params.put("lng", address.lng.toString())
            params.put("lat", address.lat.toString())
            VolleyClient.getInstance().get(ApiConstants.deliveryScopeUrl(), params, object : ResponseListenerAdapter() {
                override fun onFailure(code: Int, msg: String) {
                    super.onFailure(code, msg)
                    ToastUtil.showToast(this@SelectAddressActivity, msg)
                }

                override fun onSuccess(response: VolleyResponse) {
                    super.onSuccess(response)
                    // The parsed scope's name and address are overwritten with the tapped
                    // address's values before it is stored anywhere.
                    var scope = JSON.parseObject(response.data, DeliveryScope::class.java)
                    scope.name = address.name
                    scope.address = address.address
                    SessionManager.getInstance().deliveryScope = scope
                    // The key uses the city cached at the moment of success, matching what
                    // onKeyDown and the back arrow will look up.
                    Hawk.put("delivery"+Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591")).cityCode, scope)
                    EventBus.getDefault().post(DeliveryScopeHolder(scope))
                    // The place record is saved before finish closes the screen.
                    updatePlaceRecord(address)
                    finish()
                }
            })
        }

    }

    /**
     * compareValues orders false before true, so negating def puts default addresses first:
     * [B(def=false), A(def=true)] sorts to [A, B]. Each element is cast to Address, so the
     * comparator only works on Address lists.
     */
    class AddressDefaultComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues(!(o1 as Address).def, !(o2 as Address).def)
        }
    }

    /**
     * If backView is null no listener is set; unlike onKeyDown, a missing scope shows a dialog
     * rather than a toast.
     */
    private fun initToolbar() {
        // The city is read on each tap, so the back arrow checks the scope key of the city cached
        // now, as onKeyDown does.
        backView?.setOnClickListener {
            var city = Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591"))
            var deliveryScope = Hawk.get<DeliveryScope>("delivery" + city.cityCode) as DeliveryScope?
            if (deliveryScope == null) {
                DialogUtil.showTip(this, "必须选择地址才可使用其他功能")
            } else {
                finish()
            }
        }
    }

    /**
     * 配置地域选择
     */
    private fun setupCitySelector() {
        var city = Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591"))
        tv_selected_city_title.text = city.cityName
        tv_current_city.text = city.cityName
        // Tapping the city title toggles between the address panel and the city grid.
        tv_selected_city_title.setOnClickListener {
            if (layout_select_address.visibility == View.VISIBLE) {
                layout_select_address.visibility = View.GONE
                layout_select_city.visibility = View.VISIBLE
            } else {
                layout_select_address.visibility = View.VISIBLE
                layout_select_city.visibility = View.GONE
            }
        }
        tv_selected_address.setOnClickListener {
            var intent = Intent(this, MapActivity::class.java)
            intent.putExtra("KEY_FROM_ACTIVITY", "SelectAddressActivity")
            startActivity(intent)
            AnalyticsHelper.getInstance().trackEvent(this, "EVENT_SELECT_ADDRESS_TO_LOCATION")
        }
        rv_support_city.layoutManager = GridLayoutManager(this, 3)
        // The grid lists every supported city except the current one; here the match is by
        // cityName, while bindCityItem filters by cityCode.
        var supportCitys: MutableList<CityServer> = mutableListOf()
        ApiConstants.supportCities()
                .filterTo(supportCitys) { it.cityName != Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591")).cityName }
        rv_support_city.adapter = ItemAdapter(R.layout.item_city_select, supportCitys, { view: View, server: CityServer ->
            bindCityItem(view, server)
        }, null)
    }

    private fun bindCityItem(view: View, server: CityServer) {
        view.findViewById<TextView>(R.id.tv_city).text = server.cityName
        // A city tap saves the city to Hawk, sets the session area code, reloads addresses and
        // refreshes the grid to exclude the new city; the cached scope for that city is not
        // checked here.
        view.findViewById<TextView>(R.id.tv_city).setOnClickListener {
            tv_selected_city_title.text = server.cityName
            tv_current_city.text = server.cityName
            layout_select_address.visibility = View.VISIBLE
            layout_select_city.visibility = View.GONE
            Hawk.put("HAWK_KEY_CITY_DATA", server)
            SessionManager.getInstance().setAreaCode(server.cityCode)
            presenter.loadAddresses()
            var supportCitys: MutableList<CityServer> = mutableListOf()
            ApiConstants.supportCities()
                    .filterTo(supportCitys) { it.cityCode != server.cityCode }
            (rv_support_city.adapter as ItemAdapter<CityServer>).setItems(supportCitys)
        }
    }

    /**
     * 缓存所在地与收货地址经纬度的关系
     */
    private fun updatePlaceRecord(address: Address) {
        // Defaults to an empty list when nothing is cached yet, so the first selection takes the
        // branch below.
        var cachePlaceRecord = Hawk.get("HAWK_KEY_USER_SELECT_PLACE_RECORD", java.util.ArrayList<Place>())
        var currentPlace = SessionManager.getInstance().place
        var place = Place(address.userAddressId, address.name, address.address, address.lat, address.lng)
        // The first record links the address's coordinates to where the user currently is.
        if (cachePlaceRecord.isEmpty()) {
            place.relatedLat = currentPlace.lat
            place.relatedLng = currentPlace.lng
            cachePlaceRecord.add(place)
        } else {
            var shouldAdd = false
            // 所在地距记录点 100 米以内时更新该记录的收货坐标
            cachePlaceRecord.forEach {
                // The distance is truncated before the test: 100.9 becomes 100 and updates the
                // record, while 101.2 becomes 101 and does not. Every record in range is updated,
                // not just the first.
                var distance = CoordinateConverter.calculateLineDistance(DPoint(currentPlace.lat, currentPlace.lng), DPoint(it.relatedLat, it.relatedLng))
                if (distance.toInt() <= 100) {
                    it.lat = address.lat
                    it.lng = address.lng
                    shouldAdd = true
                }
            }
            // shouldAdd is true when at least one record matched; only when none matched is a new
            // record appended.
            if (!shouldAdd) {
                place.relatedLat = currentPlace.lat
                place.relatedLng = currentPlace.lng
                cachePlaceRecord.add(place)
            }
        }
        // The whole list, changed or appended, is written back under the same key.
        Hawk.put("HAWK_KEY_USER_SELECT_PLACE_RECORD", cachePlaceRecord)
    }
}
