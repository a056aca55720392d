/*
 * Shows the member privilege screen: a horizontally paged privilege carousel opened at the
 * position passed in the intent, a banner and, for sessions flagged as VIP, the membership period
 * plus a list of coupons that can be claimed. For VIP sessions two independent requests run,
 * member detail and coupons, and each one updates only its own views when it succeeds, so their
 * order does not matter. Claiming a coupon calls the exchange endpoint, marks that coupon object
 * as received and re-binds the list in place. Non-VIP sessions get the second banner with the time
 * and label views hidden, and both the recharge view and the toolbar open JoinMemberActivity.
 */
package com.solleza.fresh.mall.member.ui.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.expandable.ExpandableLayout
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.baen.MemberDetail
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.main.MallApi
import com.solleza.fresh.mall.member.adapter.PrivilegeAdapter
import com.yarolegovich.discretescrollview.DiscreteScrollView
import kotlinx.android.synthetic.main.activity_privilege.*
import java.text.SimpleDateFormat
import java.util.Locale

class PrivilegeActivity : BaseActivity() {

    companion object {}

    override fun getLayoutId() = R.layout.activity_privilege

    override fun initData() {
        // Carousel start position, which falls back to the first page when the caller sets no
        // extra.
        val index = intent.getIntExtra("KEY_PRIVILEGE", 0)

        findViewById<DiscreteScrollView>(R.id.sv_privilege).let {
            it.adapter = PrivilegeAdapter(this)
            it.scrollToPosition(index)
        }

        // The cached session flag decides whether any member requests are made at all, while the
        // banner below follows the vip flag in the server response, which can disagree with the
        // session.
        if (SessionManager.getInstance().userRelatedInfo.vip) {
            MallApi().getMemberDetail(object : ModelCallback<MemberDetail> {
                override fun onFailure(message: String) {
                }

                override fun onSuccess(data: MemberDetail) {
                    // Banner 1 is used when the response marks the user as VIP and banner 2
                    // otherwise.
                    ImageLoadUtils.loadResourceImage(if (data.vip) R.mipmap.privilege_banner_1 else R.mipmap.privilege_banner_2, findViewById<ImageView>(R.id.iv_banner), this@PrivilegeActivity)

                    if (data.vip) {
                        tv_time.visibility = View.VISIBLE
                        val format = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                        // The membership period is shown as start and end dates in year.month.day
                        // form, joined by a hyphen.
                        tv_time.text = "${format.format(data.vipStartTime)}-${format.format(data.vipEndTime)}"
                        tv_recharge.visibility=View.GONE
                    }
                }
            })


            MallApi().getCoupons(object : ModelCallback<List<Coupon>> {
                override fun onFailure(message: String) {

                }

                override fun onSuccess(coupons: List<Coupon>) {
                    findViewById<RecyclerView>(R.id.rv_coupon_list).layoutManager = LinearLayoutManager(this@PrivilegeActivity, RecyclerView.VERTICAL, false)
                    // Binds one coupon to a row view each time ItemAdapter binds that position,
                    // including the re-binds triggered by notifyDataSetChanged after a claim.
                    val bindItem = { v: View, g: Coupon ->
                        val format = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())

                        v.findViewById<TextView>(R.id.tv_price).text = ToastUtil.formatPrice(g.amount)

                        if (g.usingThreshold) {
                            // Coupons with a usage threshold show their minimum spend, and all
                            // others show the no-threshold text.
                            v.findViewById<TextView>(R.id.tv_description).text = "满 ${ToastUtil.formatPrice(g.targetAmount)} 可用"
                        } else {
                            v.findViewById<TextView>(R.id.tv_description).text = "无门槛"
                        }

                        v.findViewById<TextView>(R.id.tv_detail_description).text = "优惠说明: ${if (g.goodsScope == Coupon.getCouponScopeAllGoods()) "全场通用" else "指定商品"}"

                        v.findViewById<TextView>(R.id.tv_name).text = g.couponName
                        v.findViewById<TextView>(R.id.tv_shelf_life).text = "有效期:" + format.format(g.startTime) + "~" + format.format(g.closeTime)
                        v.findViewById<TextView>(R.id.tv_coupon_no).text = "券编号: " + g.couponNo
                        v.findViewById<TextView>(R.id.tv_detail_note).text = "使用说明:\n" + g.note


                        if (g.receiveTime > 0) {
                            // The receive time is shown only when it is greater than zero; zero or
                            // a negative value hides the row instead.
                            v.findViewById<TextView>(R.id.tv_detail_receive_time).text = "领取时间: " + format.format(g.receiveTime)
                        } else {
                            v.findViewById<TextView>(R.id.tv_detail_receive_time).visibility = View.GONE
                        }

                        v.findViewById<RelativeLayout>(R.id.layout_2).setOnClickListener {
                            // Tapping the summary area expands or collapses the detail section of
                            // this row.
                            v.findViewById<ExpandableLayout>(R.id.layout_coupon).toggle()
                        }

                        v.findViewById<TextView>(R.id.tv_use).apply {
                            // The claim handler below reads the coupon back from this tag, so it
                            // acts on the coupon this view is currently bound to.
                            this.tag = g
                        }

                        if (g.hasReceive) {
                            // This branch is reached only after a successful claim, because
                            // received coupons are filtered out before the adapter is built; the
                            // claimed coupon stays in the list and is redrawn as disabled.
                            v.findViewById<TextView>(R.id.tv_use).isEnabled = false
                            v.findViewById<TextView>(R.id.tv_use).text = "已领取"
                            v.findViewById<TextView>(R.id.tv_use).setBackgroundResource(R.drawable.gray_btn_bg_empty_radius)
                            v.findViewById<TextView>(R.id.tv_use).setTextColor(resources.getColor(R.color.text_gray))
                            v.findViewById<RelativeLayout>(R.id.layout_1).setBackgroundResource(R.mipmap.bg_coupon_label_2)
                        } else {
                            v.findViewById<TextView>(R.id.tv_use).isEnabled = true
                            v.findViewById<TextView>(R.id.tv_use).text = "领取"
                            v.findViewById<TextView>(R.id.tv_use).setTextColor(resources.getColor(R.color.colorPrimary))
                            v.findViewById<RelativeLayout>(R.id.layout_1).setBackgroundResource(R.mipmap.bg_coupon_label_1)
                        }

                        if (g.used) {
                            // Consume time appears only for used coupons, and both branches set
                            // visibility so a reused row never keeps the other state.
                            v.findViewById<TextView>(R.id.tv_detail_consume_time).visibility=View.VISIBLE
                            v.findViewById<TextView>(R.id.tv_detail_consume_time).text = "使用时间: " + format.format(g.consumeTime)
                        }else{
                            v.findViewById<TextView>(R.id.tv_detail_consume_time).visibility=View.GONE
                        }

                        v.findViewById<TextView>(R.id.tv_use).setOnClickListener {
                            val coupon = it.tag as Coupon
                            // Exchanges by coupon number; on success the same Coupon instance held
                            // in the adapter's list is changed, so a full re-bind is enough to
                            // redraw it as claimed.
                            MallApi().exchangeCoupon(coupon.couponNo, object : ModelCallback<String> {
                                override fun onSuccess(data: String) {
                                    coupon.hasReceive = true
                                    // The adapter is assigned at the end of onSuccess before any
                                    // row is bound, so it is already an ItemAdapter whenever a
                                    // claim button can be tapped.
                                    val adapter = findViewById<RecyclerView>(R.id.rv_coupon_list).adapter as ItemAdapter<*>
                                    adapter.notifyDataSetChanged()
                                }

                                override fun onFailure(message: String) {
                                    // The server's failure message is shown as a toast and the row
                                    // is left unchanged.
                                    ToastUtil.showToast(this@PrivilegeActivity, message)
                                }
                            })
                        }
                    }
                    // only coupons that have not been received yet are listed
                    val ltCoupon=ArrayList<Coupon>()
                    // Example: three coupons with one already received yield a two-row list.
                    coupons.forEach {
                        if (it.hasReceive){

                        }else{
                            ltCoupon.add(it)
                        }
                    }
                    // The cast widens the lambda to the nullable-View function type that
                    // refreshData is given here.
                    findViewById<RecyclerView>(R.id.rv_coupon_list).adapter = ItemAdapter(layoutId = R.layout.item_coupon, items = ltCoupon, refreshData = bindItem as Function2<View?, Coupon, Unit>)

                    findViewById<RecyclerView>(R.id.rv_coupon_list).visibility = View.VISIBLE
                }
            })


            // For VIP sessions this view is hidden at once, before either response arrives.
            tv_recharge.visibility=View.GONE
        } else {
            tv_time.visibility = View.GONE
            tv_1.visibility = View.GONE
            tv_2.visibility = View.GONE
            // Non-VIP sessions get banner 2 without making any network call.
            ImageLoadUtils.loadResourceImage(R.mipmap.privilege_banner_2, findViewById<ImageView>(R.id.iv_banner), this)
        }

        tv_recharge.setOnClickListener {
            startActivity(Intent(this,JoinMemberActivity::class.java))
        }

        // The action text is shown only for VIP sessions, and a tap anywhere on the toolbar opens
        // JoinMemberActivity, the same target as the recharge view.
        actionTextView.text = "续费"
        if (SessionManager.getInstance().userRelatedInfo.vip){
            actionTextView.visibility=View.VISIBLE
        }
        toolbar.setOnClickListener {
            startActivity(Intent(this,JoinMemberActivity::class.java))
        }
    }


    override fun getTitleText(): String? {
        return "会员特权"
    }
}
