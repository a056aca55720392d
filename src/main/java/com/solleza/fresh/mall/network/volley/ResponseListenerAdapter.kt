/*
 * Gives empty VolleyCallback methods, so callers override only the outcomes they need.
 */
package com.solleza.fresh.mall.network.volley

open class ResponseListenerAdapter : VolleyCallback {
    override fun onSuccess(response: VolleyResponse) {
    }

    override fun onFailure(code: Int, msg: String) {
    }

    override fun onError(code: Int, msg: String) {
    }
}
