/*
 * Adapts a network response listener to an ActionCallback for address actions: failure forwards
 * only the error message, and success signals completion without passing on the response.
 */
package com.solleza.fresh.mall.address

import com.solleza.common.callback.ActionCallback
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyResponse

class AddressActionCallback(private val actionCallback: ActionCallback): ResponseListenerAdapter() {
    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        actionCallback.onFailure(errorMessage)
    }

    override fun onSuccess(response: VolleyResponse) {
        super.onSuccess(response)
        actionCallback.onSuccess()
    }
}
