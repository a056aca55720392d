/*
 * Sends a signed JSON-body request's parsed response to its VolleyCallback: code 0 reaches
 * onSuccess, code 5000 posts only TokenInvalid on the default EventBus without calling back, and
 * other codes reach onFailure with message, falling back to errorMessage when ToastUtil.isEmpty
 * reports message empty.
 */
package com.solleza.fresh.mall.network.volley

import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.event.TokenInvalid
import com.android.volley.Response
import org.greenrobot.eventbus.EventBus

/**
 * This class is the response listener of signed request with a JSON body.
 */
internal class RawResponseListener(
        /** The callback of the response.  */
        private val callback: VolleyCallback) : Response.Listener<VolleyResponse> {

    override fun onResponse(response: VolleyResponse) {
        if (response.isSuccess) {
            callback.onSuccess(response)
        } else {
            if (response.code == 5000) {
                EventBus.getDefault().post(TokenInvalid())
            } else {
                callback.onFailure(response.code, if (ToastUtil.isEmpty(response.message))
                    response.errorMessage
                else
                    response.message)
            }
        }
    }
}
