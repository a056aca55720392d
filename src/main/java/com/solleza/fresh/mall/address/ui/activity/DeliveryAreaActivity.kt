/*
 * Shows the delivery areas on an AMap MapView. A one-shot, low-power location fix moves the camera
 * to the user's position at zoom 12. A Volley GET on DELIVERY_SCOPE returns a JSON array of
 * DeliveryScope, and each entry is drawn as a filled polygon with a dotted red outline. The
 * MapView's lifecycle calls are forwarded from onCreate, onResume, onPause and onDestroy, and
 * onDestroy also logs how many seconds the screen was open.
 */
package com.solleza.fresh.mall.address.ui.activity

import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import com.alibaba.fastjson.JSON
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import kotlinx.android.synthetic.main.activity_delivery_area.*

/**
 * @description: 配送区域
 */
class DeliveryAreaActivity : AppCompatActivity() {
    private var enterTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature has to run before any content is set, so it comes before super.onCreate
        // and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enable window content transitions
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delivery_area)

        initMap(savedInstanceState)

        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // Start time for the duration that onDestroy reports.
        enterTime = System.currentTimeMillis()
    }


    // Stays at (0, 0) until the location callback supplies a real fix.
    private var center = LatLng(0.0, 0.0)
    //初始化地图
    private fun initMap(savedInstanceState: Bundle?) {
        // The MapView has to receive onCreate with the saved state before its map is used.
        map.onCreate(savedInstanceState)
        //主要是移除高德logo外的一些按钮控件
        map.map.uiSettings.isMyLocationButtonEnabled = false//是否显示定位按钮
        map.map.uiSettings.isScaleControlsEnabled = false//是否显示比例尺
        map.map.uiSettings.isZoomControlsEnabled = false//是否显示缩放按钮
        map.map.isMyLocationEnabled = false// 是否可触发定位并显示定位层

        //开始定位
        val locationClient = AMapLocationClient(this)
        val option = AMapLocationClientOption()
        // With one-shot mode, the listener gets a single fix instead of repeated updates.
        option.isOnceLocation = true

        //设置定位监听
        locationClient.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(aMapLocation: AMapLocation) {
                center = LatLng(aMapLocation.latitude, aMapLocation.longitude)
                //移动到中心点
                map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 12f))
            }
        })

        //设置定位模式为低功耗模式
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        //设置定位参数
        locationClient.setLocationOption(option)
        //启动定位
        locationClient.startLocation()

        VolleyClient.instance().get(ApiConstants.DELIVERY_SCOPE, null, object : ResponseListenerAdapter() {
            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                // The response data is parsed as a list; one polygon is drawn per scope.
                val scopes = JSON.parseArray(response.data, DeliveryScope::class.java)
                for (scope in scopes) {
                    drawScope(scope)
                }
            }
        })
    }

    // Each scopeFixed point is read as [longitude, latitude], so xy[1] becomes the latitude. The
    // first point is appended again to close the ring: 3 points give 4 LatLng values. Index 0 is
    // read, so scopeFixed needs at least one point.
    private fun drawScope(scope: DeliveryScope) {
        val list = ArrayList<LatLng>()
        val polygonOptions = PolygonOptions()
        for (xy in scope.scopeFixed) {
            list.add(LatLng(xy[1], xy[0]))
            polygonOptions.add(LatLng(xy[1], xy[0]))
        }
        list.add(LatLng(scope.scopeFixed[0][1], scope.scopeFixed[0][0]))
        polygonOptions.add(LatLng(scope.scopeFixed[0][1], scope.scopeFixed[0][0]))
        // A stroke width of 0 hides the polygon's own border; the visible edge comes from the
        // dotted polyline below.
        polygonOptions.strokeWidth(0f).strokeColor(resources.getColor(R.color.colorPrimary)).fillColor(resources.getColor(R.color.wechat_green))

        val polylineOptions = PolylineOptions()
        polylineOptions.addAll(list).width(10f).color(resources.getColor(R.color.text_money_red)).setDottedLine(true)
        map.map.addPolygon(polygonOptions)
        map.map.addPolyline(polylineOptions)
    }

    override fun onDestroy() {
        // Integer seconds since onCreate: for example, 95,400 ms gives 95.
        AnalyticsHelper.instance().trackEventWithDuration(this, "EVENT_MAP_BROWSE_DELIVERY_AREA", (System.currentTimeMillis() - enterTime) / 1000)
        super.onDestroy()
        map.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }
}
