/*
 * A presenter that requests the coupon list from GoodsApi and passes a successful result to the
 * CouponView that ValueHolder holds as value.
 */
package com.solleza.fresh.mall.goods.presenter

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.goods.GoodsApi

class CouponPresenter(iView: CouponView) : ValueHolder<CouponPresenter.CouponView>(iView) {
    interface CouponView : StringCallback {
        fun onCouponsLoaded(coupons: List<Coupon>)
    }


    /**
     * Each call makes a new GoodsApi and starts its own request; the list reaches the view through
     * the anonymous callback.
     */
    fun loadCoupons() {
        GoodsApi().getCoupons(object : ModelCallback<List<Coupon>> {
            override fun onSuccess(data: List<Coupon>) {
                value.onCouponsLoaded(data)
            }

            override fun onFailure(message: String) {
            }
        })
    }


}
