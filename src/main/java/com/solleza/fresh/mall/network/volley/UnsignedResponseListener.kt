package com.solleza.fresh.mall.network.volley

import com.solleza.common.utils.Util
import com.solleza.fresh.mall.event.TokenInvalid
import com.volley.i
import org.greenrobot.eventbus.EventBus

/**
 * This class is the response listener of unsigned request.
 */
internal class UnsignedResponseListener(
        /** The callback of the response.  */
        private val callback: VolleyCallback) : i.b<VolleyResponse> {

    override fun a(response: VolleyResponse) {
        if (response.isSuccess) {
            callback.onSuccess(response)
        } else {
            if (response.code == 5000) {
                EventBus.getDefault().c(TokenInvalid())
            } else {
                callback.onFailure(response.code, if (Util.isEmpty(response.message))
                    response.errorMessage
                else
                    response.message)
            }
        }
    }
}
