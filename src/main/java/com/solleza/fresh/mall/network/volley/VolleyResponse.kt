/*
 * Response model filled by fastjson from the server's JSON; isSuccess is true exactly when code is
 * 0, including when the body had no code.
 */
package com.solleza.fresh.mall.network.volley

import java.io.Serializable

class VolleyResponse : Serializable {

    var code = 0
    var url = ""
    var message = ""
    var errorMessage = ""
    var errorCode = 0
    var data: String? = ""
    var total = 0
    var jsonData = ""

    val isSuccess: Boolean
        get() = code == SUCCESS

    companion object {
        private const val SUCCESS = 0
        private const val FAIL = 1
    }
}
