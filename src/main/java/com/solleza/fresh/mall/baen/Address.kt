/*
 * Mutable holder for one user delivery address with its coordinates, linked Place and warehouse.
 * scopeType takes one of the three companion codes and starts at DELIVERY_SCOPE_NO (0).
 */
package com.solleza.fresh.mall.baen

class Address : BaseBean() {
    var userAddressId: Int = 0
    var userId: String = ""
    var country: String = ""
    var province: String = ""
    /**
     * The default is a non-empty city name, so an unfilled address still carries a city.
     */
    var city: String = "福州市"
    var street: String = ""
    var district: String = ""
    var address: String = ""
    var name: String = ""
    var phone: String = ""
    var tag: String = ""
    var lng: Double = 0.0
    var lat: Double = 0.0
    var def: Boolean = false
    var userName: String = ""
    var warehouseId: Int = 1
    var placeId: Int = 0
    /**
     * Built from zero and empty arguments, so the field is never null before real data is set.
     */
    var relatedPlace: Place = Place(0, "", "", 0.0, 0.0)
    var scopeType: Int = DELIVERY_SCOPE_NO

    companion object {
        const val DELIVERY_SCOPE_NO = 0
        const val DELIVERY_SCOPE_TODAY = 1
        const val DELIVERY_SCOPE_NEXT_DAY = 2
    }
}
