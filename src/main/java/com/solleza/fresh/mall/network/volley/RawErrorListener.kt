package com.solleza.fresh.mall.network.volley

import com.solleza.fresh.mall.event.HTTPErrorEvent
import com.volley.VolleyError
import com.volley.i
import org.greenrobot.eventbus.EventBus

/**
 * This class is the error listener of signed request with a JSON body.
 */
internal class RawErrorListener(
        /** The callback of the response.  */
        private val callback: VolleyCallback) : i.a_2 {

    override fun a(e: VolleyError) {
        callback.onError(500, "")
        EventBus.getDefault().c(HTTPErrorEvent())
    }
}
