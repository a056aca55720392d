/*
 * Mutable holder linking a city name and code to a server URL; show starts as true.
 */
package com.solleza.fresh.mall.baen

class CityServer : BaseBean() {
    var cityName: String = ""
    var cityCode: String = ""
    var serverUrl: String = ""
    var show = true
    var mapTableId: String = ""
}
