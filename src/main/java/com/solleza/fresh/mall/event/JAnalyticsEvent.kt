package com.solleza.fresh.mall.event

import cn.jiguang.analytics.android.api.Event

/**
 * 自定义埋点
 */
class JAnalyticsEvent(//参数  eventId eventName
        var eventId: String, var eventName: String) : Event()
