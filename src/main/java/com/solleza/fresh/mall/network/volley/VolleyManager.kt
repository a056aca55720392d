package com.solleza.fresh.mall.network.volley

import android.content.Context
import com.volley.Request
import com.volley.a.f
import com.volley.h

class VolleyManager {

    private var requestQueue: h? = null

    fun initialize(context: Context) {
        requestQueue = com.volley.a.h.a(context.applicationContext, f())
    }

    fun <T> addRequest(req: Request<T>) {
        requestQueue?.a(req)
    }

    private object ManagerHolder {
        val manager = VolleyManager()
    }

    companion object {
        val instance: VolleyManager
            get() = ManagerHolder.manager
    }
}
