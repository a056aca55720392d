/*
 * Lets the user choose a delivery address on an AMap map and checks it against the server's
 * delivery scope. After the location step in onCreate, setupMap sets up the map, starts a single
 * location fix and wires two cloud searches. When a camera move finishes, a radius search runs
 * around the map centre and its results fill the list. Each non-empty query typed into the
 * floating search view runs a city-wide search, and its results become suggestions. A chosen place
 * is either returned to an add-address caller, or recorded, checked for delivery scope, cached per
 * city and broadcast before the activity finishes. The map view's lifecycle calls are forwarded
 * from the matching activity callbacks.
 */
package com.solleza.fresh.mall.address.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.cloud.CloudItemDetail
import com.amap.api.services.cloud.CloudResult
import com.amap.api.services.cloud.CloudSearch
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion
import com.orhanobut.hawk.Hawk
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.map.RideRouteOverlay
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.baen.Place
import com.solleza.fresh.mall.baen.SearchAddress
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.api.ApiUrls
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.LocationUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.DeliveryScopeHolder
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import kotlinx.android.synthetic.main.activity_map.*
import kotlinx.android.synthetic.main.item_place.view.*
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Of the route callbacks, only onRideRouteSearched does any work. The query-change callback drives
 * the city-wide suggestion search.
 */
class MapActivity : AppCompatActivity(), RouteSearch.OnRouteSearchListener, FloatingSearchView.OnQueryChangeListener {

    /**
     * Runs the radius search around the camera target. Its listener sends results to
     * showResultList. It is created once in setupMap.
     */
    private var nearbySearch: CloudSearch? = null
    /**
     * Runs the keyword search bounded by the cached city's name. Its listener sends results to
     * setupSearchSuggestions.
     */
    private var citySearch: CloudSearch? = null

    /**
     * Holds the saved state while the permission request is pending, so onRequestPermissionsResult
     * can still pass it to initViews.
     */
    private var savedBundle: Bundle? = null
    /**
     * Created on the first nearby result and reused afterwards through setItems, so the
     * RecyclerView keeps one adapter.
     */
    private var resultAdapter: ItemAdapter<Place>? = null
    /**
     * When this equals "AddNewAddressActivity", a picked place is handed back as a result instead
     * of opening the main screen.
     */
    private var fromActivity = "AddNewAddressActivity"
    /**
     * Filled from the KEY_TARGET_CITY extra. While it is empty, the first location fix moves the
     * camera to the device position.
     */
    private var targetCity: String = ""
    /**
     * Stays at (0,0) until the first fix arrives. The start-location button's fallback branch
     * animates to this value.
     */
    private var currentLatLng: LatLng = LatLng(0.0, 0.0) //当前位置坐标


    /**
     * Must run only after setContentView, because it touches the synthetic views. onCreate calls
     * it directly or defers it to the permission callback.
     */
    private fun initViews(savedInstanceState: Bundle?) {
        setupMap(savedInstanceState)
        tv_to_see_area.setOnClickListener({
            startActivity(Intent(this@MapActivity, DeliveryAreaActivity::class.java))
        })
        // Html.fromHtml turns the font tag into a coloured span. Only the trailing phrase is
        // coloured, but the whole TextView is clickable.
        tv_to_see_area.text = Html.fromHtml("我们正在建设更多配送网点,敬请期待! <font color='#1fcfcc'>查看当前配送范围</font>")
        // getStringExtra returns null when the extra is absent, so the elvis operator keeps the
        // default caller name.
        fromActivity = this.intent.getStringExtra("KEY_FROM_ACTIVITY") ?: fromActivity
    }

    /**
     * 绑定视图数据
     */
    private fun bindPlaceItem(itemView: View, place: Place) {
        itemView.tv_name.text = place.name
        itemView.tv_name.tag = place
        itemView.tv_name.setOnClickListener({
            // For an add-address caller, the place goes back unchanged, with no record saved and
            // no scope check. Any other caller records the place and waits for the scope response.
            if (fromActivity == "AddNewAddressActivity") {
                var intent = Intent()
                intent.putExtra("place", place)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                saveSelectedPlace(place)
                requestDeliveryScope(place)
            }
        })
    }


    /**
     * Reads the cached city from Hawk and falls back to ApiUrls.cityDefault("0591") when nothing
     * is stored. It then queries that city's mapTableId inside a 2000 m circle around the given
     * point, using an empty keyword. The answer arrives asynchronously in the nearbySearch
     * listener.
     */
    private fun searchNearby(latLng: LatLng) {
        val cacheCity = Hawk.get("HAWK_KEY_CITY_DATA", ApiUrls.cityDefault("0591"))
        val point = LatLonPoint(latLng.latitude, latLng.longitude)
        val bound = CloudSearch.SearchBound(point, 2000)
        val query = CloudSearch.Query(cacheCity.mapTableId, "", bound)
        nearbySearch?.searchCloudAsyn(query)
    }

    /**
     * Sends the place's coordinates as string query parameters. On success, the server's
     * DeliveryScope is enriched with the place's name, address and coordinates before it is
     * stored.
     */
    private fun requestDeliveryScope(place: Place) {
        val params = LinkedHashMap<String, String>(2)
        params.put("lng", place.lng.toString())
        params.put("lat", place.lat.toString())
        VolleyClient.getInstance().get(ApiUrls.deliveryScopeUrl(), params, object : ResponseListenerAdapter() {
            // The failure path only shows the server message. The activity stays open, so the user
            // can pick again.
            override fun onFailure(errorCode: Int, errorMessage: String) {
                super.onFailure(errorCode, errorMessage)
                ToastUtil.showToast(this@MapActivity, errorMessage)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                var newScope = JSON.parseObject(response.data, DeliveryScope::class.java)
                newScope.name = place.name
                newScope.address = place.address
                newScope.lat = place.lat
                newScope.lng = place.lng
                // The scope is cached under "delivery" plus the city code, so with code "0592" the
                // key is "delivery0592". Each city keeps its own last scope.
                val cacheCity = Hawk.get("HAWK_KEY_CITY_DATA", ApiUrls.cityDefault("0591"))
                Hawk.put("delivery" + cacheCity.cityCode, newScope)
                SessionManager.getInstance().deliveryScope = newScope
                // Other screens learn about the new scope through this EventBus event and through
                // SessionManager, both set before the activity closes.
                EventBus.getDefault().post(DeliveryScopeHolder(newScope))
                // When the window has no decor view yet, the method returns here. The keyboard is
                // not hidden, no result is set and the activity does not finish.
                val focusedView = window.peekDecorView() ?: return
                var imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                // An add-address caller receives the place as the "place" extra. Any other caller
                // leads to MainActivity, and the activity then finishes in both cases.
                if (fromActivity == "AddNewAddressActivity") {
                    var intent = Intent()
                    intent.putExtra("place", place)
                    setResult(Activity.RESULT_OK, intent)
                } else {
                    startActivity(Intent(this@MapActivity, MainActivity::class.java))
                }
                finish()
            }
        })
    }

    /**
     * Searches the cached city's table for the typed text, bounded by the city name rather than a
     * radius. Results reach the citySearch listener asynchronously.
     */
    private fun searchCloud(query: String) {
        val cacheCity = Hawk.get("HAWK_KEY_CITY_DATA", ApiUrls.cityDefault("0591"))
        val bound = CloudSearch.SearchBound(cacheCity.cityName)
        var cloudQuery = CloudSearch.Query(cacheCity.mapTableId, query, bound)
        this.citySearch?.searchCloudAsyn(cloudQuery)
    }

    /**
     * Wraps each Place in a SearchAddress so the floating search view can show it. Each call
     * replaces the bind callback and the search listener with fresh instances.
     */
    private fun setupSearchSuggestions(data: ArrayList<Place>) {
        var suggestions = ArrayList<SearchAddress>()
        for (place in data) {
            suggestions.add(SearchAddress(place))
        }
        floating_search_view.swapSuggestions(suggestions)
        var top = floating_search_view.top
        floating_search_view.setOnBindSuggestionCallback(object : SearchSuggestionsAdapter.OnBindSuggestionCallback {
            override fun onBindSuggestion(suggestionView: View?, leftIcon: ImageView?, textView: TextView?, item: SearchSuggestion?, itemPosition: Int) {
                if (leftIcon != null) {
                    leftIcon.setImageResource(R.mipmap.ic_default_address_2)
                }
                leftIcon?.scaleType = ImageView.ScaleType.CENTER_INSIDE
                // The cast holds because this method only swaps in SearchAddress items.
                val searchAddress = item as SearchAddress
                val place = searchAddress.place
                val name = place.name
                val address = place.address
                // The name and address are joined with a newline and styled separately. For name
                // "AB" and address "C", the text is "AB\nC" with length 4. The name spans cover 0
                // to 2, and the address spans cover 3 to 4, which skips the newline at index 2.
                val length = name.length
                val text = name + "\n" + address
                val textSpan = SpannableString(text)
                textSpan.setSpan(RelativeSizeSpan(0.9f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textSpan.setSpan(ForegroundColorSpan(resources.getColor(R.color.text_normal)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textSpan.setSpan(RelativeSizeSpan(0.6f), length + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textSpan.setSpan(ForegroundColorSpan(resources.getColor(R.color.text_gray)), length + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                textView?.text = textSpan
            }

        })

        floating_search_view.setOnSearchListener(object : FloatingSearchView.OnSearchListener {
            override fun onSuggestionClicked(searchSuggestion: SearchSuggestion) {
                //配送范围检测
                if (searchSuggestion is SearchAddress) {
                    val place = searchSuggestion.place
                    saveSelectedPlace(place)
                    requestDeliveryScope(searchSuggestion.place)
                    AnalyticsHelper.getInstance().trackEventWithParam(this@MapActivity, "EVENT_MAP_SEARCH_PLACE_CLICK", searchSuggestion.place.name)
                }
            }

            override fun onSearchAction(currentQuery: String) {

            }

        })
    }

    /**
     * Turns off the built-in location button, scale bar, zoom buttons, rotation and tilt, so the
     * map only pans and pinch-zooms. With isOnceLocation set, the location client reports a single
     * fix.
     */
    private fun setupMap(savedInstanceState: Bundle?) {
        map.map.uiSettings.isMyLocationButtonEnabled = false
        map.map.uiSettings.isScaleControlsEnabled = false
        map.map.uiSettings.isZoomControlsEnabled = false
        map.map.uiSettings.isRotateGesturesEnabled = false
        map.map.uiSettings.isTiltGesturesEnabled = false
        map.map.isMyLocationEnabled = false

        val locationClient = AMapLocationClient(this)
        val locationOption = AMapLocationClientOption()
        locationOption.isOnceLocation = true

        // The null checks let a repeated call reuse the existing search objects instead of
        // replacing them.
        if (nearbySearch == null) {
            this.nearbySearch = CloudSearch(this)
        }

        if (citySearch == null) {
            this.citySearch = CloudSearch(this)
        }


        locationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(location: AMapLocation) {

                //缓存当前地址坐标
                currentLatLng = LatLng(location.latitude, location.longitude)

                //根据定位城市定位地图移动位置
                if (targetCity.length == 0) {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                } else if (targetCity.contains("")) {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(26.074268, 119.296389), 15f))
                } else if (targetCity.contains("")) {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.484742, 118.032683), 15f))
                } else if (targetCity.contains("")) {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.510897, 117.661801), 15f))
                }
            }
        })

        // The mode and the other options must be applied through setLocationOption before
        // startLocation for that request to use them.
        locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        locationClient.setLocationOption(locationOption)
        locationClient.startLocation()

        //返回到初始位置
        iv_start_location.setOnClickListener({
            val cacheCity = Hawk.get("HAWK_KEY_CITY_DATA", ApiUrls.cityDefault("0591"))
            // Picks a fixed centre by the cached city code. Any other code falls back to the last
            // fix, or to (0,0) if no fix has arrived yet.
            when (cacheCity.cityCode) {
                "0591" -> {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(26.074268, 119.296389), 15f))
                }
                "0592" -> {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.484742, 118.032683), 15f))
                }
                "0596" -> {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.510897, 117.661801), 15f))
                }
                else -> {
                    map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 15f))
                }
            }
        })

        floating_search_view.setOnQueryChangeListener(this)

        // Searching only when the camera move finishes keeps a drag from sending a query for every
        // frame. The list always reflects the final map centre.
        map.map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition) {
            }

            override fun onCameraChangeFinish(position: CameraPosition) {
                val target = position.target
                searchNearby(target)
            }
        })

        nearbySearch?.setOnCloudSearchListener(object : CloudSearch.OnCloudSearchListener {
            override fun onCloudItemDetailSearched(result: CloudItemDetail, resultCode: Int) {
            }

            // resultCode is only printed. A null result or null clouds yields an empty list, which
            // shows the empty view. Item ids must be numeric strings, because toInt throws
            // otherwise.
            override fun onCloudSearched(cloudResult: CloudResult?, resultCode: Int) {
                println("onCloudSearched = $resultCode")
                val list = ArrayList<Place>()
                cloudResult?.clouds?.forEach {
                    list.add(Place(it.id.toInt(), it.title, it.snippet, it.latLonPoint.latitude, it.latLonPoint.longitude))
                }
                showResultList(list)
            }
        })

        citySearch?.setOnCloudSearchListener(object : CloudSearch.OnCloudSearchListener {
            override fun onCloudItemDetailSearched(result: CloudItemDetail, resultCode: Int) {
            }

            // Same mapping as the nearby listener. An empty result swaps in an empty suggestion
            // list.
            override fun onCloudSearched(cloudResult: CloudResult?, resultCode: Int) {
                println("onCloudSearched = $resultCode")
                val list = ArrayList<Place>()
                cloudResult?.clouds?.forEach {
                    list.add(Place(it.id.toInt(), it.title, it.snippet, it.latLonPoint.latitude, it.latLonPoint.longitude))
                }
                setupSearchSuggestions(list)
            }
        })
    }

    /**
     * 保存选中的位置记录
     */
    private fun saveSelectedPlace(place: Place?) {
        // Keeps a history of picks in Hawk. Each entry is tagged with the session place's
        // coordinates at the time of the pick, stored as relatedLat and relatedLng. A null place
        // throws at the !! below.
        val placeRecord = Hawk.get("HAWK_KEY_USER_SELECT_PLACE_RECORD", ArrayList<Place>())
        var currentPlace = SessionManager.getInstance().place
        // A copy is stored so that setting its related fields leaves the caller's Place untouched.
        var newPlace = Place(place!!.id, place.name, place.address, place.lat, place.lng)
        if (placeRecord.isEmpty()) {
            newPlace.relatedLat = currentPlace.lat
            newPlace.relatedLng = currentPlace.lng
            placeRecord.add(newPlace)
        } else {
            var isUpdated = false
            placeRecord.forEach({
                // Every record whose related point lies within 100 m of the session place is
                // overwritten with the new pick, and its related point is kept. A record 50 m away
                // is replaced, while one 150 m away is left alone. When no record matches, the new
                // pick is appended.
                if (CoordinateConverter.calculateLineDistance(DPoint(currentPlace.lat, currentPlace.lng), DPoint(it.relatedLat, it.relatedLng)).toInt() <= 100) {
                    it.lat = place.lat
                    it.lng = place.lng
                    it.id = newPlace.id
                    it.name = newPlace.name
                    it.address = newPlace.address
                    isUpdated = true
                }
            })
            if (!isUpdated) {
                newPlace.relatedLat = currentPlace.lat
                newPlace.relatedLng = currentPlace.lng
                placeRecord.add(newPlace)
            }
        }

        Hawk.put("HAWK_KEY_USER_SELECT_PLACE_RECORD", placeRecord)
    }


    /**
     * Shows either the list or the empty text, depending on whether any place came back. The
     * adapter binds each row through bindPlaceItem.
     */
    private fun showResultList(data: ArrayList<Place>) {
        rv_address_result.visibility = if (data.isEmpty()) View.GONE else View.VISIBLE
        tv_empty.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        if (resultAdapter == null) {
            resultAdapter = ItemAdapter(
                    R.layout.item_place,
                    data,
                    { itemView: View, item: Place -> bindPlaceItem(itemView, item) },
                    null)
            rv_address_result.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rv_address_result.adapter = resultAdapter
        } else {
            resultAdapter?.setItems(data)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }


    override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {

    }

    /**
     * requestFeature must come before the content is set, so it runs ahead of super.onCreate and
     * setContentView. The map view then needs the saved state through map.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        map.onCreate(savedInstanceState)
        tv_title.text = "选择配送地址"
        val city = intent.getStringExtra("KEY_TARGET_CITY") //传入要跳转到的城市
        city?.let {
            targetCity = it
            ToastUtil.showToast(this, targetCity)
        }

        iv_back.setOnClickListener({
            finish()
        })

        // When checkPermission returns true, the activity asks for coarse location under request
        // code 2001 and defers initViews. Otherwise the views are set up at once.
        if (ToastUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            savedBundle = savedInstanceState
            ActivityCompat.requestPermissions(this@MapActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 2001)
        } else {
            initViews(savedInstanceState)
        }
    }


    /**
     * For request 2001, each granted entry calls initViews with the stored bundle, and each denied
     * entry shows a toast. An empty result array, as when the dialog is dismissed, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2001 -> {
                if (grantResults.size > 0) {
                    grantResults.forEachIndexed { index, element ->
                        if (element == PackageManager.PERMISSION_DENIED) {
                            ToastUtil.showToast(this, "该功能需要开启位置权限")
                        } else {
                            initViews(savedBundle)
                        }
                    }
                }
            }
        }
    }

    override fun onDriveRouteSearched(result: DriveRouteResult?, errorCode: Int) {

    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    /**
     * Clears all overlays first, so only the new route stays on the map. On success it draws the
     * first path and zooms to fit it. Any other error code is shown raw in a toast.
     */
    override fun onRideRouteSearched(result: RideRouteResult, errorCode: Int) {
        map.map.clear()// 清理地图上的所有覆盖物
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result.paths != null) {
                if (result.paths.size > 0) {
                    val ridePath = result.paths[0]
                    val rideRouteOverlay = RideRouteOverlay(this, map.map, ridePath, result.startPos, result.targetPos)
                    rideRouteOverlay.addToMap()
                    rideRouteOverlay.zoomToFit()
                    rideRouteOverlay.showPath()
                    val distance = ridePath.distance.toInt()
                    val duration = ridePath.duration.toInt()
                    val description = LocationUtils.formatDuration(duration) + "(" + LocationUtils.formatDistance(distance) + ")"
                } else if (result.paths == null) {
                    ToastUtil.showToast(this, "对不起,没有搜索到相关数据")
                }
            } else {
                ToastUtil.showToast(this, "对不起,没有搜索到相关数据")
            }

        } else {
            ToastUtil.showToast(this, errorCode.toString())
        }
    }

    override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {

    }

    /**
     * Clearing the query removes the suggestions. Every other change sends a new city search, one
     * per keystroke.
     */
    override fun onSearchTextChanged(oldQuery: String?, newQuery: String) {
        if (newQuery.isEmpty()) {
            floating_search_view.clearSuggestions()
        } else {
            searchCloud(newQuery)
        }
    }

    companion object {

    }
}
