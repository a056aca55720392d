/*
 * Holds the single Volley RequestQueue, built on the application context with an HurlStack,
 * through which all requests here are sent. initialize must run first; until then addRequest drops
 * requests silently because the queue is null.
 */
package com.solleza.fresh.mall.network.volley

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack

class VolleyManager {

    private var requestQueue: RequestQueue? = null

    fun initialize(context: Context) {
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.applicationContext, HurlStack())
    }

    fun <T> addRequest(req: Request<T>) {
        requestQueue?.add(req)
    }

    private object ManagerHolder {
        val manager = VolleyManager()
    }

    companion object {
        val instance: VolleyManager
            get() = ManagerHolder.manager
    }
}
