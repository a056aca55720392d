/*
 * Mutable holder of an Int version, a download link and an Int support value, all zero or empty by
 * default.
 */
package com.solleza.fresh.mall.baen

class AppInfo : BaseBean() {
    var version = 0
    var downloadLink = ""
    var support = 0
}
