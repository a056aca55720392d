/*
 * A named place with its own coordinates, plus related coordinates that default to 0.0.
 */
package com.solleza.fresh.mall.baen

class Place(var id: Int, var name: String, var address: String, var lat: Double, var lng: Double) :
    BaseBean() {

    /**
     * 所关联的配送仓库的坐标
     */
    var relatedLat: Double =0.0
    var relatedLng: Double = 0.0
}
