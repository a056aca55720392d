/*
 * Reduces a payment confirmation response to an ActionCallback outcome. Success carries no data,
 * and failure passes on only the message, dropping the error code after the base adapter has seen
 * it.
 */
package com.solleza.fresh.mall.pay

import com.solleza.common.callback.ActionCallback
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyResponse

class PayConfirmCallback(private val actionCallback: ActionCallback) : ResponseListenerAdapter() {
    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        actionCallback.onFailure(errorMessage)
    }

    override fun onSuccess(response: VolleyResponse) {
        super.onSuccess(response)
        actionCallback.onSuccess()
    }
}
