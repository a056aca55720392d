/*
 * Shows a red-packet goods item for purchase, prices the order and takes payment by Alipay, WeChat
 * or stored balance. initData reads the HBGoods extra, wires the quantity, pay-way and commit
 * controls, and asks the presenter for check info. showCheckInfo then redraws coupons, prices and
 * the member tip, and picks the pay way through updateBalance. Tapping commit creates an order
 * through commitOrder; showHbOrder dispatches it by payWay. Alipay results come back from a worker
 * thread through mHandler into handleMessage, and WeChat results arrive as a WechatPayEvent in
 * wechatPayCallback.
 */
package com.solleza.fresh.mall.seafood.ui.activity

import android.content.Intent
import android.os.Message
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.baen.HBGoods
import com.solleza.fresh.mall.baen.HBOrder
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.HongbaoUpdate
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import com.solleza.fresh.mall.member.ui.activity.BalanceActivity
import com.solleza.fresh.mall.member.ui.activity.JoinMemberActivity
import com.solleza.fresh.mall.seafood.presenter.OrderPayPresenter
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_seafood_hb_confirm.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements MessageHandlerView so mHandler can hand messages to handleMessage, and OrderPayView
 * so the presenter can call the show/on overrides below.
 */
class SeafoodHBConfirmActivity : BaseActivity(), MessageHandlerView, OrderPayPresenter.OrderPayView {


    /**
     * The couponUserId of the chosen coupon, or 0 when none is chosen; the quantity buttons send
     * it with every check-info reload.
     */
    private var couponId = 0
    /**
     * Set only in onActivityResult; when non-null, its couponUserId goes into commitOrder and its
     * name replaces the coupon count in showCheckInfo.
     */
    private var mSelectedCoupon: Coupon? = null
    /**
     * Holds the order number from the latest showHbOrder call.
     */
    private var mOrderNo = ""

    /**
     * Starts at 1 and matches the literal 1 in the first loadCheckInfo call; the minus button
     * never takes it below 1.
     */
    private var quantity = 1
    //1 alipay 2 wx 3 余额

    private var payWay = 3
    /**
     * Built with this activity as its view, so its results come back through this class's
     * overrides.
     */
    private val presenter = OrderPayPresenter(this)

    /**
     * A placeholder until initData replaces it with the intent extra.
     */
    private var hbGoods: HBGoods = HBGoods()
    override fun getLayoutId(): Int {
        return R.layout.activity_seafood_hb_confirm
    }

    override fun getTitleText(): String? {
        return "红包购买"
    }

    /**
     * Runs for the order created by commitOrder; payWay 1 fetches an Alipay order string, 2 starts
     * the WeChat pay call and 3 pays from balance, and any other value does nothing.
     */
    override fun showHbOrder(hbOrder: HBOrder) {
        mOrderNo = hbOrder.redPacketOrderNo
        when (payWay) {
            1 -> {
                presenter.fetchOrderInfo(hbOrder.redPacketOrderNo)
            }
            2 -> {
                presenter.pay(hbOrder.redPacketOrderNo)

            }
            3 -> {
                presenter.payWithBalance(hbOrder.redPacketOrderNo)
            }
        }
    }

    /**
     * A selected coupon's name wins over the count. With three coupons, one used and one expired,
     * the label reports one usable coupon. The click listener is installed only when the list is
     * non-empty and captures this reload's list.
     */
    override fun showCheckInfo(checkInfo: OrderCheckInfo) {
        if (!checkInfo.coupons.isEmpty()) {
            if (mSelectedCoupon != null) {
                tv_coupon_label.setText(mSelectedCoupon?.couponName)
            } else {
                val availableCount: Int = countAvailableCoupons(checkInfo.coupons)
                if (availableCount > 0) {
                    tv_coupon_label.setText("有 " + availableCount + " 张优惠券可以使用")

                } else {
                    tv_coupon_label.setText("没有可用优惠券")
                }

            }
            tv_coupon_label.setOnClickListener(
                    {
                        val intent = Intent(this, CouponActivity::class.java)
                        // Intent extras need a Serializable, so the runtime list must implement it
                        // or the cast throws; request code 1002 is matched in onActivityResult.
                        intent.putExtra("KEY_USE_ABLE_COUPONS", checkInfo.coupons as Serializable)
                        startActivityForResult(intent, 1002)
                    }
            )

        } else {

            tv_coupon_label.setText("没有优惠券可以使用")

        }
        tv_total_price.setText(String.format(" %s", ToastUtil.formatPrice(checkInfo.totalFee)))
        tv_freight.setText(String.format(" %s", ToastUtil.formatPrice(checkInfo.postFee)))
        tv_heji.setText(ToastUtil.formatPrice(checkInfo.payment))
        val total = String
                .format(getStringById(R.string.all_total) + ": %s", ToastUtil.formatPrice(checkInfo.payment))
        val str = SpannableString(total)
        val span = ForegroundColorSpan(resources.getColor(R.color.text_black))
        val span2 = RelativeSizeSpan(0.8f)
        // Both spans cover only the first four characters of the formatted text, so the range must
        // follow any change in the length of the all_total string.
        str.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        str.setSpan(span2, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        tv_total.setText(str)
        updatePayWayView()


        // updateBalance overwrites payWay on every check-info reload, so a pick made before the
        // reload is replaced by balance or WeChat (Alipay).
        updateBalance(checkInfo)
        val adVipTip: String
        if (!SessionManager.getInstance().userRelatedInfo.vip) {
            adVipTip = "开通优享会员,每周可得<font color='#ff0000'>红包</font>,享商品<font color='#ff0000'>会员价</font>本单可返现<font color='#ff0000'>" + ToastUtil.formatPrice(checkInfo.vipReturn) + "</font>元"
        } else {
            // The free-freight suffix appears only when postFee is exactly the string "0".
            adVipTip = "已开通优享会员,本单可返现<font color='#ff0000'>" + ToastUtil.formatPrice(checkInfo.vipReturn) + "</font>元" + if (checkInfo.postFee == "0") "优享会员免运费" else ""
        }

        // Html.fromHtml turns the font tags into red text spans.
        tv_member_ad_tip.setText(Html.fromHtml(adVipTip))

    }

    /**
     * Registers the app id and then sends the PayReq to WeChat; this class reacts to WeChat
     * outcomes in wechatPayCallback.
     */
    override fun showPayRequest(payReq: PayReq) {
        var api = WXAPIFactory.createWXAPI(this, null)
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.sendReq(payReq)
    }

    override fun onResult(str: String) {
        ToastUtil.showToast(this, str)
    }

    /**
     * PayTask.payV2 blocks until Alipay finishes, so it runs on a new thread. A resultStatus of
     * "9000" maps to PAY_SUCCESS, "6001" to PAY_CANCEL, and any other or missing value to
     * PAY_FAILED.
     */
    override fun showOrderInfo(orderInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(orderInfo, true)
            println("result= $result")
            Log.e("result=", JSON.toJSONString(result))
            var resultStatus = "PAY_FAILED"
            if ("6001" == result["resultStatus"]) {
                resultStatus = "PAY_CANCEL"

            } else if ("9000" == result["resultStatus"]) {
                resultStatus = "PAY_SUCCESS"

            }

            val payResult = HashMap<String, String>()
            payResult["result"] = resultStatus
            // The result goes to mHandler with what 9001, which handleMessage matches; both
            // numbers must change together.
            val msg = Message()
            msg.what = 9001
            msg.obj = payResult
            mHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }
    /**
     * Shows the user's balance and compares it with checkInfo.payment to choose the default pay
     * way and the recharge hints.
     */
    private fun updateBalance(checkInfo: OrderCheckInfo) {
        if (SessionManager.getInstance().getUserRelatedInfo() == null) {
            layout_pay_way_balance.setVisibility(View.GONE)
        }
        tv_balance.setText("储值支付(余额" + ToastUtil.formatPrice(SessionManager.getInstance().getUserRelatedInfo().balance) + ")")
        // If the balance is below the payment, WeChat (Alipay where WeChat is not installed) becomes
        // the default and the recharge hints show; otherwise balance (3) is selected.
        if (SessionManager.getInstance().getUserRelatedInfo().balance.toInt() < checkInfo.payment.toInt()) {
            tv_recharge_ad_tip.setVisibility(View.VISIBLE)
            tv_go_recharge.setVisibility(View.VISIBLE)
            payWay = if (ToastUtil.isWechatInstalled(this)) 2 else 1
        } else {
            payWay = 3
            tv_go_recharge.setVisibility(View.GONE)
            tv_recharge_ad_tip.setVisibility(View.GONE)

        }

        updatePayWayView()
        // Uses the checkInfo of the latest reload; when the balance is short, a tap opens
        // BalanceActivity instead of selecting balance.
        layout_pay_way_balance.setOnClickListener(
                {
                    if (SessionManager.getInstance().getUserRelatedInfo().balance.toInt() < checkInfo.payment.toInt()) {
                        startActivity(Intent(this, BalanceActivity::class.java))

                    } else {
                        payWay = 3

                        updatePayWayView()

                    }
                }

        )

    }

    /**
     * Sends the current quantity with the selected coupon's couponUserId, or 0 without one; the
     * created HBOrder comes back through showHbOrder.
     */
    private fun commitOrder() {
        if (mSelectedCoupon != null) {
            presenter.loadHbOrder(hbGoods!!.redPacketGoodsId, quantity, mSelectedCoupon!!.couponUserId)

        } else {
            presenter.loadHbOrder(hbGoods!!.redPacketGoodsId, quantity, 0)

        }
    }

    /**
     * Only one option is marked at a time: Alipay and WeChat get checked state plus a right-hand
     * tick, and balance toggles its own indicator. setCompoundDrawables does not size drawables,
     * so setBounds must come first. Index 0 keeps each left drawable.
     */
    private fun updatePayWayView() {
        tv_pay_alipay.setChecked(payWay == 1)
        tv_pay_wechat.setChecked(payWay == 2)
        iv_select_pay_way_balance.setVisibility(if (payWay == 3) View.VISIBLE else View.GONE)
        val drawable = resources.getDrawable(R.mipmap.ic_selected)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tv_pay_alipay.setCompoundDrawables(tv_pay_alipay.compoundDrawables.get(0), null,
                if (payWay == 1) drawable else null, null)
        tv_pay_wechat.setCompoundDrawables(tv_pay_wechat.compoundDrawables.get(0), null,
                if (payWay == 2) drawable else null, null)
    }

    /**
     * Posts HongbaoUpdate, then shows a two-button dialog; a confirm opens MainActivity at page 0,
     * and either choice finishes this screen.
     */
    override fun onConfirmed() {
        EventBus.getDefault().post(HongbaoUpdate())
        DialogUtil.showOperateWithButtons(
                this,
                "订单支付成功",
                "付款成功",
                "继续逛逛",
                "红包下单", { confirmed ->
            if (confirmed) {
                var intent = Intent(this, MainActivity::class.java)
                intent.putExtra("page", 0)
                startActivity(intent)
            }
            finish()
        })
    }
    /**
     * Counts coupons that are not used, not expired and enableUse; for [usable, used, expired] it
     * returns 1, and an empty list gives 0.
     */
    private fun countAvailableCoupons(coupons: List<Coupon>): Int {
        var count = 0
        for (coupon in coupons) {
            if (!coupon.used && !coupon.expired && coupon.enableUse) {
                count++
            }
        }
        return count
    }

    /**
     * The Alipay worker thread sends its result here, and the 9001 message reaches handleMessage.
     */
    private var mHandler = ActivityHandler<SeafoodHBConfirmActivity>(this)
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            9001 -> {
                // An unchecked cast; only showOrderInfo puts a map under 9001.
                val payResult = msg.obj as HashMap<String, String>
                val resultStatus = payResult.get("result")
                // Unknown status strings and a missing result fall through with no dialog.
                if (resultStatus != null) {
                    when (resultStatus) {
                        "PAY_SUCCESS" -> {
                            // HongbaoUpdate is posted and the screen finishes only once the user
                            // acts on the success dialog.
                            DialogUtil.showOperate(this, "订单支付成功", "付款成功") {
                                EventBus.getDefault().post(HongbaoUpdate())
                                finish()
                            }
                        }

                        "PAY_FAILED" -> {
                            DialogUtil.showTip(this, "支付失败")

                        }
                        "PAY_CANCEL" -> {
                            DialogUtil.showTip(this, "取消支付")

                        }
                    }

                }
            }
        }
    }

    /**
     * Reloads check info with the chosen coupon so the prices include it; showCheckInfo then sets
     * the label again from mSelectedCoupon.
     */
    private fun updateCouponLabel() {
        if (mSelectedCoupon != null) {
            tv_coupon_label.setText(mSelectedCoupon?.couponName)
            presenter!!.loadCheckInfo(hbGoods!!.redPacketGoodsId, quantity, mSelectedCoupon!!.couponUserId)

        }
    }
    /**
     * Acts only on RESULT_OK for request 1002; a null intent or a missing extra leaves the current
     * coupon unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                1002 -> {
                    val coupon = if (data != null) data.getSerializableExtra("KEY_RESULT_SELECTED_COUPON") else null
                    if (coupon != null) {
                        mSelectedCoupon = coupon as Coupon
                        couponId = coupon.couponUserId
                        updateCouponLabel()
                        AnalyticsHelper.getInstance().trackEvent(this,
                                "EVENT_ORDER_CONFIRM_SET_COUPON")
                    }
                }
            }

        }
    }
    /**
     * Response code 0 shows the success dialog, which finishes the screen, -3 shows the no_wechat
     * toast, and any other code shows a failure tip.
     */
    @Subscribe
    fun wechatPayCallback(wechatPayEvent: WechatPayEvent) {
        when (wechatPayEvent.responseCode) {
            0 ->
                DialogUtil.showOperate(this, "订单支付成功", "付款成功") { finish() }
            -3 -> ToastUtil.showToast(this, resources.getString(R.string.no_wechat))


            else ->
                DialogUtil.showTip(this, "支付失败")
        }
    }
    /**
     * Callers must put an HBGoods under KEY_HONGBAO_GOODS; a missing extra makes the non-null cast
     * throw.
     */
    override fun initData() {
        hbGoods = intent.getSerializableExtra("KEY_HONGBAO_GOODS") as HBGoods
        ImageLoadUtils.loadImageOrPlaceholder(hbGoods.picture, iv_pic, this)
        tv_name.text = hbGoods.redPacketName
        tv_spec.text = hbGoods.quantity.toString() + hbGoods.attrSpec
        tv_price.text = ToastUtil.formatPrice(hbGoods.currentPrice)
        iv_add.setOnClickListener {
            // Each tap reprices the order with the new quantity and the stored couponId.
            quantity++
            tv_num.text = "x " + quantity.toString()
            tv_cart_num.text = "" + quantity
            presenter.loadCheckInfo(hbGoods!!.redPacketGoodsId, quantity, couponId)
        }
        iv_minus.setOnClickListener {
            // At quantity 1 no reload is sent, and the labels are rewritten with the same value.
            if (quantity > 1) {
                quantity--;
                presenter.loadCheckInfo(hbGoods!!.redPacketGoodsId, quantity, couponId)
            }
            tv_num.text = "x " + quantity.toString()
            tv_cart_num.text = "" + quantity
        }

        tv_pay_alipay.setOnClickListener(
                View.OnClickListener {
                    payWay = 1
                    updatePayWayView()

                }
        )



        tv_pay_wechat.setOnClickListener(
                View.OnClickListener {
                    payWay = 2
                    updatePayWayView()

                }
        )
        // Without WeChat the option is hidden and Alipay becomes the default until updateBalance
        // decides again.
        if (!ToastUtil.isWechatInstalled(this)) {
            tv_pay_wechat.visibility = View.GONE
            payWay = 1
        }
        tv_commit.setOnClickListener {
            commitOrder()
        }
        presenter.loadCheckInfo(hbGoods!!.redPacketGoodsId, 1, couponId)
        // The join-member entry shows only for users who are not VIP.
        if (SessionManager.getInstance().getUserRelatedInfo().vip) {
            tv_to_join_member.visibility = View.GONE
        } else {
            tv_to_join_member.visibility = View.VISIBLE
        }
        tv_to_join_member.setOnClickListener({

            startActivity(Intent(this, JoinMemberActivity::class.java))

        })
    }

    companion object
}
