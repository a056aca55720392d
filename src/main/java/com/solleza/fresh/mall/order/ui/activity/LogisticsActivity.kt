/*
 * Shows a delivery order on an AMap map view, with one marker for the courier and one for the
 * delivery address. initData reads the order number and target coordinates from the launching
 * intent and asks OrderModel for the courier's position. On success it copies the target
 * coordinates into the result and draws both markers. The lifecycle overrides pass each activity
 * callback on to the map view.
 */
package com.solleza.fresh.mall.order.ui.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.DeliveryInfo
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.order.OrderModel
import com.solleza.fresh.mall.order.view.OrderView
import kotlinx.android.synthetic.main.activity_logistics.*

class LogisticsActivity : BaseActivity(), OrderView {

    // Set in initData and used again in onDestroy as the parameter of the analytics event.
    private var orderNo = ""

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    override fun initData() {
        orderNo = intent.getStringExtra("EXTRA_KEY_ORDER_NO")
        // A missing coordinate extra reads as 0.0.
        val lat = intent.getDoubleExtra("EXTRA_KEY_LAT", 0.0)
        val lng = intent.getDoubleExtra("EXTRA_KEY_LNG", 0.0)

        val model = OrderModel()
        model.getDeliveryInfo(orderNo, object : ModelCallback<DeliveryInfo> {
            override fun onSuccess(data: DeliveryInfo) {
                // The target position comes from the intent, not from the server response, and
                // overwrites whatever the response held before the markers are drawn.
                data.targetLat = lat
                data.targetLng = lng
                addDeliveryMarkers(data)
            }

            override fun onFailure(message: String) {

            }
        })
    }

    override fun getLayoutId(): Int = R.layout.activity_logistics

    override fun getTitleText(): String = getStringById(R.string.logistics_detail)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AMap's MapView must receive the activity lifecycle calls, so onCreate, onResume, onPause
        // and onDestroy each pass them on.
        map.onCreate(savedInstanceState)

    }

    override fun onDestroy() {
        // Sends the browse-delivery event with the order number and startTime before the activity
        // and the map are torn down.
        AnalyticsHelper.getInstance().trackEventWithParamAndDuration(this, "EVENT_ORDER_DETAIL_BROWSE_DELIVERY", orderNo, startTime)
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

    private fun addDeliveryMarkers(delivery: DeliveryInfo) {
        val origin = LatLng(delivery.lat, delivery.lng)
        // Centers on the courier's position at zoom level 15.
        map.map.animateCamera(CameraUpdateFactory.newLatLngZoom(origin, 15f))
        val option = MarkerOptions()
                .position(origin)
        option.draggable(true)
        // A carType of 0 uses the courier icon, and any other value uses the vehicle icon.
        val resId = if (delivery.carType == 0) R.mipmap.ic_delivery_man else R.mipmap.ic_delivery_car
        option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, resId)))
        option.setFlat(true)

        val targetOption = MarkerOptions()
                .position(LatLng(delivery.targetLat, delivery.targetLng))
        targetOption.draggable(true)
        targetOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.ic_taget_address)))
        targetOption.setFlat(true)
        // The courier marker is added before the target marker.
        map.map.addMarker(option)
        map.map.addMarker(targetOption)
    }

    companion object
}
