/*
 * Process-wide setup: onCreate runs once per process, before any activity, service or receiver is
 * created, so each library is ready at first use.
 */
package com.solleza.fresh.mall

import android.app.Application
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jpush.android.api.JPushInterface
import com.orhanobut.hawk.Hawk
import com.solleza.fresh.mall.network.volley.VolleyManager

/**
 * Starts the request queue, the Hawk store, push and analytics before any screen.
 */
class MallApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        VolleyManager.instance.initialize(this)
        // build() completes Hawk setup; Hawk reads and writes elsewhere rely on it.
        Hawk.init(this).build()
        JPushInterface.init(this)
        JAnalyticsInterface.init(this)
    }
}
