/*
 * Maps every Volley error on a signed request to onError with code 500 and an empty message, then
 * posts HTTPErrorEvent on the default EventBus.
 */
package com.solleza.fresh.mall.network.volley

import com.solleza.fresh.mall.event.HTTPErrorEvent
import com.android.volley.VolleyError
import com.android.volley.Response
import org.greenrobot.eventbus.EventBus

/**
 * This class is the error listener of signed request.
 */
internal class SignedErrorListener(
        /** The callback of the response.  */
        private val callback: VolleyCallback) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        callback.onError(500, "")
        EventBus.getDefault().post(HTTPErrorEvent())
    }
}
