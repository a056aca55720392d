/*
 * Turns app-defined event names into JAnalytics reports and sends them through a shared
 * AnalyticsHelper instance. The three shorter track methods supply an empty param, a zero duration
 * or both, and forward to trackEventWithParamAndDuration. That method maps the name either to a
 * count event with an id and eventName, or to a browse event with an id, name and type. It then
 * sends exactly one of the two, chosen by the duration. trackPurchase converts the price and sends
 * a purchase event with the pay way attached. No state is kept between calls, so they can come in
 * any order.
 */
package com.solleza.fresh.mall.common.helper

import android.content.Context

import cn.jiguang.analytics.android.api.BrowseEvent
import cn.jiguang.analytics.android.api.CountEvent
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import cn.jiguang.analytics.android.api.PurchaseEvent
import com.solleza.common.utils.ToastUtil

/**
 * Has no fields, and each call builds fresh event objects, so the shared instance holds nothing
 * between calls.
 */
class AnalyticsHelper {

    /**
     * Holds the shared instance. A Kotlin object is initialised on first access, so the helper is
     * only built when instance is first read.
     */
    private object AnalyticsHolder {
        val helper = AnalyticsHelper()
    }

    companion object AnalyticsCompanion {
        @JvmStatic
        val instance: AnalyticsHelper
            get() = AnalyticsHolder.helper

        /**
         * Renamed for the JVM to instanceOf so it does not clash with the getInstance getter
         * generated for the instance property.
         */
        @JvmName("instanceOf")
        fun getInstance() = instance

        fun instance() = instance
    }

    /**
     * Sends a plain count event with an empty param and duration 0. A name whose branch records a
     * key, such as goodsId, therefore sends that key as an empty string.
     */
    fun trackEvent(context: Context, event: String) {
        trackEventWithParamAndDuration(context, event, "", 0)
    }

    /**
     * With a duration above 0 this sends the browse event. For a name mapped to a count branch,
     * that browse event carries only the duration and no id or name.
     */
    fun trackEventWithDuration(
            context: Context,
            event: String,
            duration: Long
    ) {
        trackEventWithParamAndDuration(context, event, "", duration)
    }

    /**
     * Duration is 0, so this always reports the count event. Names that fill the browse event,
     * such as EVENT_GOODS_DETAIL_BROWSE, send an empty count event through this path.
     */
    fun trackEventWithParam(
            context: Context,
            event: String,
            param: String
    ) {
        trackEventWithParamAndDuration(context, event, param, 0)
    }

    /**
     * Both event objects are built on every call, but the when fills only one of them, and the
     * duration alone decides which is sent. Browse names therefore need a positive duration, and
     * count names need 0, for their fields to arrive. A name that matches no branch leaves both
     * events empty, and the empty one chosen by the duration is still sent. param is only read by
     * branches that record it, as tabName, goodsId, categoryId, addressName, couponId or orderNo.
     */
    fun trackEventWithParamAndDuration(
            context: Context,
            event: String,
            param: String,
            duration: Long
    ) {
        val analyticsEvent = CountEvent()
        val browseEvent = BrowseEvent()

        // Set before the when so every browse branch reports the caller's duration. For example,
        // trackEventWithDuration(ctx, "EVENT_USER_BROWSE_COUPON", 3000) sends browse id "6" with
        // duration 3000.
        browseEvent.browseDuration = duration

        // Names are matched as exact strings. Count ids and browse ids are set on different
        // objects, so the same value, such as "1", appears in both sets.
        when (event) {
            "EVENT_TOP_SEARCH_CLICK" -> {
                analyticsEvent.eventId = "2"
                analyticsEvent.addKeyValue("eventName", "首页搜索点击")
            }
            "EVENT_TOP_BANNER_CLICK" -> {
                analyticsEvent.eventId = "1"
                analyticsEvent.addKeyValue("eventName", "首页Banner点击")
            }
            "EVENT_TOP_TAB_CLICK" -> {
                analyticsEvent.eventId = "5"
                analyticsEvent.addKeyValue("eventName", "首页Tab点击")
                // Example: trackEventWithParam(ctx, "EVENT_TOP_TAB_CLICK", "fruit") sends count id
                // "5" with its eventName and tabName "fruit".
                analyticsEvent.addKeyValue("tabName", param)
            }
            "EVENT_TOP_ADD_CART" -> {
                analyticsEvent.eventId = "6"
                analyticsEvent.addKeyValue("eventName", "首页加入购物车")
                analyticsEvent.addKeyValue("goodsId", param)
            }
            "EVENT_TOP_TO_GOODS_DETAIL" -> {
                analyticsEvent.eventId = "7"
                analyticsEvent.addKeyValue("eventName", "首页进入商品详情")
                analyticsEvent.addKeyValue("goodsId", param)
            }
            "EVENT_TOP_LOCATION_SELECT_CLICK" -> {
                analyticsEvent.eventId = "3"
                analyticsEvent.addKeyValue("eventName", "首页定位切换")
            }
            "EVENT_TOP_CATEGORY_CLICK" -> {
                analyticsEvent.eventId = "4"
                analyticsEvent.addKeyValue("eventName", "首页分类点击")
                analyticsEvent.addKeyValue("categoryId", param)
            }
            "EVENT_MAP_SEARCH_PLACE_CLICK" -> {
                analyticsEvent.eventId = "10"
                analyticsEvent.addKeyValue("eventName", "搜索地址点击确认")
                analyticsEvent.addKeyValue("addressName", param)
            }
            "EVENT_MAP_BROWSE_DELIVERY_AREA" -> {
                browseEvent.browseId = "1"
                browseEvent.browseName = "配送范围"
                browseEvent.browseType = "地图"
            }
            "EVENT_USER_BROWSE_ADDRESS" -> {
                browseEvent.browseId = "5"
                browseEvent.browseName = "地址列表"
                browseEvent.browseType = "地址"
            }
            "EVENT_USER_BROWSE_ORDER_LIST" -> {
                browseEvent.browseId = "4"
                browseEvent.browseName = "订单列表"
                browseEvent.browseType = "订单"
            }
            "EVENT_USER_BROWSE_COUPON" -> {
                browseEvent.browseId = "6"
                browseEvent.browseName = "优惠券列表"
                browseEvent.browseType = "优惠券"
            }
            "EVENT_COUPON_GO_USER" -> {
                analyticsEvent.eventId = "25"
                analyticsEvent.addKeyValue("eventName", "优惠券点击去使用")
                analyticsEvent.addKeyValue("couponId", param)
            }
            "EVENT_USER_BROWSE_INVITE" -> {
                browseEvent.browseId = "7"
                browseEvent.browseName = "邀请好友"
                browseEvent.browseType = "活动"
            }
            "EVENT_USER_BROWSE_GM" -> {
                analyticsEvent.eventId = "19"
                analyticsEvent.addKeyValue("eventName", "打开客服")
            }
            "EVENT_CATEGORY_SEARCH_CLICK" -> {
                analyticsEvent.eventId = "13"
                analyticsEvent.addKeyValue("eventName", "分类搜索点击")
            }
            "EVENT_CATEGORY_SWITCH" -> {
                analyticsEvent.eventId = "14"
                analyticsEvent.addKeyValue("eventName", "分类切换")
                analyticsEvent.addKeyValue("categoryId", param)
            }
            "EVENT_CATEGORY_ADD_CART" -> {
                analyticsEvent.eventId = "15"
                analyticsEvent.addKeyValue("eventName", "分类加入购物车")
                analyticsEvent.addKeyValue("goodsId", param)
            }
            "EVENT_CATEGORY_TO_GOODS_DETAIL" -> {
                analyticsEvent.eventId = "26"
                analyticsEvent.addKeyValue("eventName", "分类页面查看详情")
                analyticsEvent.addKeyValue("goodsId", param)
            }
            "EVENT_SELECT_ADDRESS_TO_LOCATION" -> {
                analyticsEvent.eventId = "8"
                analyticsEvent.addKeyValue("eventName", "选择收货地址进入地图定位")
            }
            "EVENT_SELECT_ADDRESS_TO_ADD_NEW_ADDRESS" -> {
                analyticsEvent.eventId = "9"
                analyticsEvent.addKeyValue("eventName", "选择收货地址点击新增")
            }
            "EVENT_ORDER_CONFIRM_CHANGE_ADDRESS" -> {
                analyticsEvent.eventId = "16"
                analyticsEvent.addKeyValue("eventName", "订单结算切换地址")
            }
            "EVENT_ORDER_CONFIRM_SET_COUPON" -> {
                analyticsEvent.eventId = "18"
                analyticsEvent.addKeyValue("eventName", "选择优惠券")
            }
            "EVENT_ORDER_CONFIRM_SET_TIME" -> {
                analyticsEvent.eventId = "17"
                analyticsEvent.addKeyValue("eventName", "设置配送时间")
            }
            "EVENT_GOODS_DETAIL_BROWSE" -> {
                browseEvent.browseId = "2"
                browseEvent.browseName = "商品详情"
                browseEvent.browseType = "商品"
                // Browse branches attach their extra key to the browse event, so this goodsId only
                // arrives when the duration is above 0.
                browseEvent.addKeyValue("goodsId", param)
            }
            "EVENT_GOODS_DETAIL_BROWSE_COMMENT" -> {
                browseEvent.browseId = "3"
                browseEvent.browseName = "评价"
                browseEvent.browseType = "商品"
                browseEvent.addKeyValue("goodsId", param)
            }
            "EVENT_GOODS_DETAIL_ADD_CART" -> {
                analyticsEvent.eventId = "12"
                analyticsEvent.addKeyValue("eventName", "商品详情加入购物车")
                analyticsEvent.addKeyValue("goodsId", param)
            }
            "EVENT_ORDER_BROWSE_ORDER_DETAIL" -> {
                browseEvent.browseId = "8"
                browseEvent.browseName = "订单详情"
                browseEvent.browseType = "订单"
                browseEvent.addKeyValue("orderNo", param)
            }
            "EVENT_ORDER_DETAIL_CALL_PHONE" -> {
                analyticsEvent.eventId = "21"
                analyticsEvent.addKeyValue("eventName", "拨打电话")
                analyticsEvent.addKeyValue("orderNo", param)
            }
            "EVENT_ORDER_DETAIL_BROWSE_DELIVERY" -> {
                browseEvent.browseId = "9"
                browseEvent.browseName = "配送状态"
                browseEvent.browseType = "订单"
                browseEvent.addKeyValue("orderNo", param)
            }
            "EVENT_ORDER_DETAIL_ACTION_CANCEL" -> {
                analyticsEvent.eventId = "22"
                analyticsEvent.addKeyValue("eventName", "取消订单")
                analyticsEvent.addKeyValue("orderNo", param)
            }
            "EVENT_ORDER_DETAIL_ACTION_DELETE" -> {
                analyticsEvent.eventId = "23"
                analyticsEvent.addKeyValue("eventName", "删除订单")
                analyticsEvent.addKeyValue("orderNo", param)
            }
            "EVENT_ORDER_DETAIL_ACTION_BUY_AGAIN" -> {
                analyticsEvent.eventId = "24"
                analyticsEvent.addKeyValue("eventName", "再次购买")
                analyticsEvent.addKeyValue("orderNo", param)
            }
            "EVENT_ORDER_TO_COMMENT" -> {
                analyticsEvent.eventId = "20"
                analyticsEvent.addKeyValue("eventName", "评价订单")
                analyticsEvent.addKeyValue("orderNo", param)
            }
        }

        // A positive duration reports the browse event, otherwise the count event
        if (duration > 0) {
            JAnalyticsInterface.onEvent(context, browseEvent)
        } else {
            JAnalyticsInterface.onEvent(context, analyticsEvent)
        }
    }

    /**
     * The price is in fen and is reported in yuan, so "1250" becomes 12.5. A non-numeric string
     * throws NumberFormatException before anything is sent. The purchase is always marked
     * successful.
     */
    fun trackPurchase(context: Context, price: String, payWay: String) {
        val purchaseEvent = PurchaseEvent()
        purchaseEvent.purchasePrice = ToastUtil.formatPrice(price).toDouble()
        purchaseEvent.setPurchaseSuccess(true)
        purchaseEvent.addKeyValue("payWay", payWay)
        JAnalyticsInterface.onEvent(context, purchaseEvent)
    }
}
