/*
 * Orders coupons with enableUse true before false, because false sorts before true.
 */
package com.solleza.fresh.mall.goods.ui.activity

import com.solleza.fresh.mall.baen.Coupon
import kotlin.comparisons.compareValues

class CouponUsableComparator : Comparator<Coupon> {
 override fun compare(o1: Coupon, o2: Coupon): Int {
        return compareValues(!o1.enableUse, !o2.enableUse)
    }
}
