/*
 * Mutable holder for one delivery scope tied to a warehouse and storage. scopeFixed is a list of
 * Double lists and starts empty.
 */
package com.solleza.fresh.mall.baen

class DeliveryScope : BaseBean() {
    var scopeType: Int = 0
    var warehouseId: Int = 0
    var name: String = ""
    var address: String = ""
    var lat: Double = 0.toDouble()
    var lng: Double = 0.toDouble()
    var scopeFixed: List<List<Double>> = ArrayList()
    var storageId: Int = 0
}
