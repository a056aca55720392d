/*
 * Tracks which coupons the user has been shown, keeps their ids in Hawk, and flags when the server
 * returns coupons not seen before. loadCoupons restores the cached ids and fetches the coupon
 * list, and saveCoupons compares the result with the known ids. setCoupons replaces the ids and
 * marks the coupons as looked at. Both flag changes post UpdateUserSignEvent so listeners can
 * refresh.
 */
package com.solleza.fresh.mall.common.helper

import com.orhanobut.hawk.Hawk
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.event.UpdateUserSignEvent
import com.solleza.fresh.mall.goods.GoodsApi
import org.greenrobot.eventbus.EventBus

/**
 * 优惠券管理
 */
class CouponManager private constructor() {
    /**
     * Stores each coupon's couponUserId.
     */
    private var couponIds = ArrayList<Int>()

    private object CouponHolder {
        val instance: CouponManager = CouponManager()
    }

    companion object {
        val instance: CouponManager
            get() = CouponHolder.instance
    }

    fun setCoupons(coupons: List<Coupon>) {
        couponIds = ArrayList()
        for (coupon in coupons) {
            couponIds.add(coupon.couponUserId)
        }
        Hawk.put("HAWK_KEY_HAS_LOOK_COUPON", true)
        Hawk.put("HAWK_KEY_COUPON_LIST", couponIds)
        EventBus.getDefault().post(UpdateUserSignEvent())
    }

    /**
     * A coupon counts as new when its couponUserId is not in couponIds. While couponIds is empty,
     * nothing is flagged, so a first fetch with no cache sets no unlooked mark.
     */
    private fun saveCoupons(coupons: List<Coupon>) {
        var hasUpdate = false
        if (!couponIds.isEmpty()) {
            for (coupon in coupons) {
                var isAdd = true
                for (couponId in couponIds) {
                    if (coupon.couponUserId == couponId) {
                        isAdd = false
                    }
                }
                if (isAdd) {
                    couponIds.add(coupon.couponUserId)
                    hasUpdate = true
                }
            }
        }
        // New coupons were found, so mark them as not yet looked at
        if (hasUpdate) {
            Hawk.put("HAWK_KEY_HAS_LOOK_COUPON", false)
            EventBus.getDefault().post(UpdateUserSignEvent())
        }
        for (coupon in coupons) {
            couponIds.add(coupon.couponUserId)
        }
        Hawk.put("HAWK_KEY_COUPON_LIST", couponIds)
    }

    fun loadCoupons() {
        // An empty or missing cache keeps the current ids instead of replacing them.
        val cacheIds: ArrayList<Int>? = Hawk.get("HAWK_KEY_COUPON_LIST")
        if (cacheIds != null && !cacheIds.isEmpty()) {
            this.couponIds = cacheIds
        }
        GoodsApi().getCoupons(object : ModelCallback<List<Coupon>> {
            // A failed request changes nothing, leaving the cached ids and the looked-at flag as
            // they were.
            override fun onFailure(msg: String) {
            }

            override fun onSuccess(value: List<Coupon>) {
                saveCoupons(value)
            }
        })
    }
}
