/*
 * Turns a response into a ModelCallback<Int> result. On success it carries the address id given at
 * construction rather than anything from the response, and on failure only the error message.
 */
package com.solleza.fresh.mall.address

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyResponse

class AddressIdCallback(private val modelCallback: ModelCallback<Int>, private val userAddressId : Int): ResponseListenerAdapter() {
    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        modelCallback.onFailure(errorMessage)
    }

    override fun onSuccess(response: VolleyResponse) {
        super.onSuccess(response)
        modelCallback.onSuccess(userAddressId)
    }
}
