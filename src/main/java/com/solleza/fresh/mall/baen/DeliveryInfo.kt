/*
 * Mutable holder for a delivery: employee name and phone, distance kept as a string starting at
 * "0", and current and target coordinates as Doubles.
 */
package com.solleza.fresh.mall.baen

/**
 * 配送信息
 */
class DeliveryInfo : BaseBean() {
    var employeeName: String = ""
    var employeePhone: String = ""
    var distance: String = "0"
    var lng: Double = 0.toDouble()
    var lat: Double = 0.toDouble()
    var targetLng: Double = 0.toDouble()
    var targetLat: Double = 0.toDouble()
    var carType: Int = 0
}
