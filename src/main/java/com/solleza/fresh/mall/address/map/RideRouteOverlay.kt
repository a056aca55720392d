/*
 * Adapts the RouteOverlay base for a ride: the constructor stores the map and converts both
 * LatLonPoints to map LatLng points, and addToMap, zoomToFit and showPath then act on those stored
 * points.
 */
package com.solleza.fresh.mall.address.map

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RidePath
import com.solleza.fresh.mall.common.helper.LocationUtils

/**
 * A ride from start to target on the map: its two markers and the line between them.
 */
class RideRouteOverlay(context: Context, aMap: AMap, ridePath: RidePath, start: LatLonPoint, target: LatLonPoint) :
    RouteOverlay(context) {

    init {
        setAMap(aMap)
        setStartPoint(LocationUtils.toLatLng(start))
        setEndPoint(LocationUtils.toLatLng(target))
    }

    fun addToMap() {
        addStartEndMarkers()
    }

    fun zoomToFit() {
        zoomToSpan()
    }

    fun showPath() {
        // Draws one straight segment from start to end in the route colour; the !! holds because
        // init set both points.
        addPolyline(PolylineOptions().addAll(listOf(getStartPoint()!!, getEndPoint()!!)).color(getRouteColor()))
    }
}
