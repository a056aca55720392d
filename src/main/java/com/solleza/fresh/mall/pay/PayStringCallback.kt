/*
 * On success, hands the response's data string to a ModelCallback<String> unparsed, and on failure
 * only the error message. The base adapter's handler runs first in both cases.
 */
package com.solleza.fresh.mall.pay

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyResponse

class PayStringCallback(private val modelCallback: ModelCallback<String>) :
    ResponseListenerAdapter() {
    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        modelCallback.onFailure(errorMessage)
    }

    override fun onSuccess(response: VolleyResponse) {
        super.onSuccess(response)
        modelCallback.onSuccess(response.data)
    }
}
