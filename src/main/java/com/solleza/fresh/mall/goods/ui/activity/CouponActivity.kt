/*
 * Shows a user's coupons under three tabs (unused, used, expired) and runs in one of two modes. If
 * the intent carries a coupon list, the screen acts as a picker: it binds that list locally and
 * returns the tapped coupon as the activity result. Otherwise it asks CouponPresenter to load
 * coupons, and the loaded coupons come back through onCouponsLoaded. Both paths split coupons into
 * three lists with classifyCoupons. Selecting a tab swaps which of those lists the single shared
 * adapter shows.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.CouponManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.goods.presenter.CouponPresenter
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import kotlinx.android.synthetic.main.activity_coupon.*
import kotlinx.android.synthetic.main.item_coupon.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class CouponActivity : BaseActivity(), CouponPresenter.CouponView {

    companion object {
        private const val KEY_COUPON_ID = "coupon_id"
    }

    private var presenter: CouponPresenter = CouponPresenter(this)
    private var adapter: ItemAdapter<Coupon>? = null
    /**
     * Only classifyCoupons fills these three lists, and it clears and refills them in place. The
     * tab listener hands them to the adapter.
     */
    private var usableCoupons: ArrayList<Coupon> = ArrayList()
    private var usedCoupons: ArrayList<Coupon> = ArrayList()
    private var expiredCoupons: ArrayList<Coupon> = ArrayList()
    /**
     * Holds the coupons passed in by the caller. Its being non-empty is what switches
     * bindCouponView to picker labels, disabling rules and click handling, so an empty passed list
     * binds the same way as browse mode.
     */
    private var selectableCoupons: ArrayList<Coupon> = ArrayList()

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    /**
     * The presenter calls this with the loaded coupons, which are stored in the CouponManager
     * singleton before they are split.
     */
    override fun onCouponsLoaded(coupons: List<Coupon>) {
        CouponManager.instance.setCoupons(coupons)
        classifyCoupons(coupons)

        // The adapter is built once, over usableCoupons, so the first tab shows unused coupons.
        // Later loads reuse it while classifyCoupons refills the same list objects.
        if (adapter == null) {
            adapter = ItemAdapter(R.layout.item_coupon, usableCoupons, { view, coupon ->
                bindCouponView(view, coupon)
            }, null)
        }
        rv_coupon_list.adapter = adapter
        // A count of zero swaps the recycler for the empty-state text.
        if (adapter?.itemCount == 0) {
            tv_empty.visibility = View.VISIBLE
            rv_coupon_list.visibility = View.GONE
        } else {
            tv_empty.visibility = View.GONE
            rv_coupon_list.visibility = View.VISIBLE
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_coupon

    override fun getTitleText(): String = getResString(R.string.coupon)

    /**
     * The tab tags 0, 1 and 2 are what onTabSelected matches to the unused, used and expired
     * lists, so a changed tag must be changed in both places.
     */
    override fun initData() {
        //未使用
        tabLayout.addTab(tabLayout.newTab().setText("未使用").setTag("0"))
        //已使用
        tabLayout.addTab(tabLayout.newTab().setText("已使用").setTag("1"))
        //已过期
        tabLayout.addTab(tabLayout.newTab().setText("已过期").setTag("2"))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Until the adapter exists (before the first load in browse mode), tab changes do
                // nothing.
                if (adapter != null) {
                    if ("0" == tab.tag) {
                        adapter?.setItems(usableCoupons)
                    } else if ("1" == tab.tag) {
                        adapter?.setItems(usedCoupons)
                    } else if ("2" == tab.tag) {
                        adapter?.setItems(expiredCoupons)
                    }
                    if (adapter?.itemCount == 0) {
                        tv_empty.visibility = View.VISIBLE
                        rv_coupon_list.visibility = View.GONE
                    } else {
                        tv_empty.visibility = View.GONE
                        rv_coupon_list.visibility = View.VISIBLE
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

        })


        rv_coupon_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // If this extra is present the screen runs in picker mode: the passed list is classified
        // and shown with no presenter load.
        val tmpList = intent.getSerializableExtra("KEY_USE_ABLE_COUPONS")
        if (tmpList != null) {
            selectableCoupons = tmpList as ArrayList<Coupon>
            classifyCoupons(selectableCoupons)
            adapter = ItemAdapter(R.layout.item_coupon, usableCoupons, { view, coupon ->
                bindCouponView(view, coupon)
            }, null)
            rv_coupon_list.adapter = adapter
        } else {
            // The TabLayout's first child is taken as the strip that holds the tab views, so
            // vertical dividers with 9dp of padding appear between tabs, and only in browse mode.
            val tabStrip = tabLayout.getChildAt(0) as LinearLayout
            tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            tabStrip.dividerDrawable = resources.getDrawable(R.drawable.divider_vertical)
            tabStrip.dividerPadding = ToastUtil.dp2px(this, 9F)
            presenter = CouponPresenter(this)
            // The loaded coupons come back through the CouponView callbacks of this activity.
            presenter.loadCoupons()
        }
    }

    /**
     * Binds one coupon row. It formats dates as year.month.day, and the threshold text appears
     * only when usingThreshold is set.
     */
    private fun bindCouponView(view: View, coupon: Coupon) {
        val format = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        view.tv_price.text = ToastUtil.formatPrice(coupon.amount)
        if (coupon.usingThreshold) {
            view.tv_description.text = "满 ${ToastUtil.formatPrice(coupon.targetAmount)} 可用"
        } else {
            view.tv_description.text = "无门槛"
        }
        view.tv_detail_description.text = "优惠说明: ${if (coupon.goodsScope == Coupon.getCouponScopeAllGoods()) "全场通用" else "指定商品"}"
        view.tv_name.text = coupon.couponName
        view.tv_shelf_life.text = "有效期:${format.format(coupon.startTime)}~${format.format(coupon.endTime)}"
        view.tv_coupon_no.text = "券编号: ${coupon.couponNo}"
        view.tv_detail_note.text = "使用说明:\n${coupon.note}"
        view.tv_detail_receive_time.text = "领取时间: ${format.format(coupon.receiveTime)}"
        view.layout_2.setOnClickListener(ExpandToggleListener(view))
        // The coupon is stored on the button's tag so that the picker-mode click can return it.
        view.tv_use.tag = coupon
        val useBtnDesc = if (selectableCoupons.isNotEmpty()) "使用" else "去使用"
        // In browse mode enableUse is ignored. For example, an unused, unexpired coupon with
        // enableUse false shows its button in browse mode but has it hidden and disabled in picker
        // mode.
        if (coupon.used || coupon.expired || (!coupon.enableUse && selectableCoupons.isNotEmpty())) {
            view.tv_use.isEnabled = false
            view.tv_use.text = "不可用"
            view.tv_use.visibility = View.GONE
            view.layout_1.setBackgroundResource(R.mipmap.bg_coupon_label_2)
        } else {
            view.tv_use.isEnabled = true
            view.tv_use.text = useBtnDesc
            view.tv_use.visibility = View.VISIBLE
            view.layout_1.setBackgroundResource(R.mipmap.bg_coupon_label_1)
        }
        // The consume time is shown only for used coupons.
        if (coupon.used) {
            view.tv_detail_consume_time.visibility = View.VISIBLE
            view.tv_detail_consume_time.text = "使用时间: ${format.format(coupon.consumeTime)}"
        } else {
            view.tv_detail_consume_time.visibility = View.GONE
        }

        view.tv_use.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // In browse mode the click logs the coupon id to analytics and opens MainActivity
                // with page 0.
                if (selectableCoupons.isEmpty()) {
                    AnalyticsHelper.getInstance()
                            .trackEventWithParam(this@CouponActivity,
                                    "EVENT_COUPON_GO_USER",
                                    coupon.couponId.toString())
                    val intent = Intent(this@CouponActivity, MainActivity::class.java)
                    intent.putExtra("page", 0)
                    startActivity(intent)
                } else {
                    // In picker mode the click returns the tapped coupon under
                    // KEY_RESULT_SELECTED_COUPON with RESULT_OK and closes the screen.
                    val intent = Intent()
                    intent.putExtra("KEY_RESULT_SELECTED_COUPON", v.tag as Coupon)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        })
    }

    /**
     * Used wins over expired, so a coupon that is both used and expired lands only in usedCoupons.
     * Only the usable list is sorted, and the sort puts enableUse coupons first.
     */
    private fun classifyCoupons(list: List<Coupon>) {
        usableCoupons.clear()
        usedCoupons.clear()
        expiredCoupons.clear()
        for (coupon in list) {
            if (coupon.used) {
                usedCoupons.add(coupon)
            } else {
                if (coupon.expired) {
                    expiredCoupons.add(coupon)
                } else {
                    usableCoupons.add(coupon)
                }
            }
        }
        if (usableCoupons.size > 1) {
            usableCoupons.sortWith(CouponUsableComparator())
        }
    }

    override fun onDestroy() {
        // Reports how long the screen was browsed, using durationSeconds, before the base class
        // tears down.
        AnalyticsHelper.getInstance()
                .trackEventWithDuration(this, "EVENT_USER_BROWSE_COUPON", durationSeconds)
        super.onDestroy()
    }
}
