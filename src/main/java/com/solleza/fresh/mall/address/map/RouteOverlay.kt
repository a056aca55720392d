/*
 * Draws a route on an AMap map. A subclass sets the map and the start and end points, then adds
 * start and end markers, extra markers and polylines. The overlay keeps handles to what it adds so
 * that clearOverlay can remove them. zoomToSpan moves the camera to frame both points. The map
 * must be set before any add method runs, because each one dereferences it with !!. getStartIcon
 * and getEndIcon supply the images used by addStartEndMarkers.
 */
package com.solleza.fresh.mall.address.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.solleza.fresh.mall.R

open class RouteOverlay(private val context: Context) {

    private var startPoint: LatLng? = null
    private var endPoint: LatLng? = null
    private var aMap: AMap? = null
    /**
     * Markers added through addMarker, kept so clearOverlay can remove them from the map.
     */
    private val markers = ArrayList<Marker>()
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private val polylines = ArrayList<Polyline>()
    private var enabled = true
    /**
     * Builds the smallest box containing both points; both must be non-null, or the !! throws a
     * NullPointerException.
     */
    protected fun getBounds(): LatLngBounds {
        val builder = LatLngBounds.builder()
        builder.include(LatLng(startPoint!!.latitude, startPoint!!.longitude))
        builder.include(LatLng(endPoint!!.latitude, endPoint!!.longitude))
        return builder.build()
    }
    protected fun getZoomLevel(): Float {
        return 18.0f
    }
    protected fun getRouteColor(): Int {
        return Color.parseColor("#537edc")
    }
    protected fun getStartIcon(): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_search)
    }
    protected fun getEndIcon(): BitmapDescriptor {
        return BitmapDescriptorFactory.fromResource(R.mipmap.ic_action_search)
    }
    private var startIcon: Bitmap? = null
    private var endIcon: Bitmap? = null
    private var routeIcon: Bitmap? = null
    private var stepIcon: Bitmap? = null
    private var nodeIcon: Bitmap? = null
    fun clearOverlay() {
        startMarker?.remove()
        endMarker?.remove()
        for (marker in markers) {
            marker.remove()
        }
        for (polyline in polylines) {
            polyline.remove()
        }
        recycleBitmaps()
    }

    /**
     * Null options are ignored, and a marker is tracked only if the map returns one.
     */
    protected fun addMarker(options: MarkerOptions?) {
        if (options == null) {
            return
        }
        aMap!!.addMarker(options)?.let {
            markers.add(it)
        }
    }

    protected fun addPolyline(options: PolylineOptions?) {
        if (options == null) {
            return
        }
        aMap!!.addPolyline(options)?.let {
            polylines.add(it)
        }
    }

    /**
     * Start and end markers are held apart from the markers list and take their images from
     * getStartIcon and getEndIcon.
     */
    protected fun addStartEndMarkers() {
        startMarker = aMap!!.addMarker(MarkerOptions()
            .position(startPoint)
            .icon(getStartIcon())
            .title("起点"))
        endMarker = aMap!!.addMarker(MarkerOptions()
            .position(endPoint)
            .icon(getEndIcon())
            .title("终点"))
    }

    protected fun isEnabled(): Boolean {
        return enabled
    }
    /**
     * Each bitmap is recycled and then nulled, so a second call never recycles the same bitmap
     * again.
     */
    private fun recycleBitmaps() {
        startIcon?.recycle()
        startIcon = null
        endIcon?.recycle()
        endIcon = null
        routeIcon?.recycle()
        routeIcon = null
        stepIcon?.recycle()
        stepIcon = null
        nodeIcon?.recycle()
        nodeIcon = null
    }
    protected fun setAMap(map: AMap?) {
        this.aMap = map
    }
    protected fun setStartPoint(point: LatLng?) {
        this.startPoint = point
    }
    protected fun getStartPoint(): LatLng? {
        return startPoint
    }
    protected fun setEndPoint(point: LatLng?) {
        this.endPoint = point
    }
    protected fun getEndPoint(): LatLng? {
        return endPoint
    }
    /**
     * Does nothing until both the start point and the map are set. With a null end point,
     * getBounds throws, and the catch prints the trace instead of moving the camera.
     */
    fun zoomToSpan() {
        if (startPoint != null && aMap != null) {
            try {
                val bounds = getBounds()
                // The 50 is padding in pixels around the bounds, so both points sit inside the
                // view's edges.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
