/*
 * All fields start null; type is a val that always stays 0.
 */
package com.solleza.fresh.mall.baen

/**
 * What a web page asks to share.
 */
class ShareContent : BaseBean() {
    var content: String? = null
    var url: String? = null
    var image: String? = null
    var title: String? = null
    val type: Int = 0
}
