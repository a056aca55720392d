/*
 * Lets a logged-in user pick a membership combo and pay for it with Alipay or WeChat. initData
 * fills the user header, wires the two payment toggles and loads combos into memberSets, which the
 * RecyclerView binds row by row through bindComboView. Tapping a row rewrites every combo's
 * selected flag and rebinds the list. The join button takes the selected comboId, creates a
 * recharge order through MallApi, and payByType sends the returned order number down the Alipay or
 * WeChat path. Alipay results come back through messageHandler into handleMessage, and WeChat
 * results arrive as a WechatPayEvent in wechatPayCallback.
 */
package com.solleza.fresh.mall.member.ui.activity

import android.graphics.Paint
import android.os.Message
import android.support.v7.widget.AppCompatCheckedTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.orhanobut.hawk.Hawk
import com.solleza.common.callback.ModelCallback
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.BJCircleImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.pay.OrderPayApi
import com.solleza.fresh.mall.baen.MemberSet
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.main.MallApi
import com.solleza.fresh.mall.member.MemberSetLoader
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.Subscribe

import java.util.HashMap

class JoinMemberActivity : BaseActivity(), MessageHandlerView {

    /**
     * Combos from the last successful load. Each item's selected flag is the only record of which
     * combo is chosen, and both row binding and the join button read it.
     */
    private var memberSets: List<MemberSet> = emptyList()

    override fun getLayoutId(): Int {
        return R.layout.activity_join_member
    }

    override fun getTitleText(): String {
        return "优享会员"
    }

    /**
     * Called by the adapter once for each row it binds. A selected row also writes the total price
     * label, so that label shows the amount of whichever selected row was bound last.
     */
    private fun bindComboView(view: View, set: MemberSet) {
        view.findViewById<TextView>(ViewIds.tv_name).text = set.comboName
        view.findViewById<TextView>(ViewIds.tv_sub_name).text = set.comboSubName
        view.findViewById<TextView>(ViewIds.tv_price_original).text = ToastUtil.formatPrice(set.comboOriginalAmount)
        view.findViewById<TextView>(ViewIds.tv_price_original).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        view.findViewById<RelativeLayout>(ViewIds.root).setBackgroundResource(if (set.selected) R.drawable.select_bg_empty_radius else R.drawable.normal_bg_empty_radius)
        view.findViewById<RelativeLayout>(ViewIds.root).setOnClickListener {
            for (memberSet in memberSets) {
                // Only combos whose comboId equals the tapped one become selected. If comboIds
                // repeat, several rows end up selected.
                memberSet.selected = memberSet.comboId == set.comboId
            }
            // Rebinding every row refreshes all backgrounds and the total price, not just the
            // tapped row.
            findViewById<RecyclerView>(ViewIds.rv_member_set).adapter.notifyDataSetChanged()
        }
        if (set.selected) {
            findViewById<TextView>(ViewIds.tv_total_price).text = "需支付:" + ToastUtil.formatPrice(set.comboAmount) + "元"
        }
        var s: CharSequence = "特惠价 " + ToastUtil.formatPrice(set.comboAmount)
        var span = SpannableString(s)
        // Indexes 0 to 5 cover the four-character prefix (three characters and a space) plus the
        // first character of the formatted price, drawn at 0.6 of normal size.
        span.setSpan(RelativeSizeSpan(0.6f), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.findViewById<TextView>(ViewIds.tv_price).text = span
    }

    /**
     * 1 means Alipay and 2 means WeChat; WeChat is the default. Any other value makes payByType do
     * nothing.
     */
    private var payType = 2

    private fun payByType(orderNo: String) {
        when(payType) {
            1 -> requestAlipayOrder(orderNo)
            2 -> requestWechatOrder(orderNo)
        }
    }

    /**
     * Builds a new layout manager and adapter over the current memberSets, so it must run after
     * memberSets is assigned.
     */
    private fun refreshMemberSetList() {
        findViewById<RecyclerView>(ViewIds.rv_member_set).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(ViewIds.rv_member_set).adapter = ItemAdapter<MemberSet>(R.layout.item_member_set, memberSets, {
            view: View, data: MemberSet -> bindComboView(view, data)
        }, null)
    }

    /**
     * Keeps each toggle's left drawable (index 0) and puts the tick on the right of the chosen
     * method only, so at most one tick shows.
     */
    private fun updatePayIcons() {
        findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_alipay).isChecked = payType == 1
        findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_wechat).isChecked = payType == 2

        // setCompoundDrawables, unlike its intrinsic-bounds variant, draws using the drawable's
        // own bounds, so they are set to the minimum size first.
        var drawable = resources.getDrawable(R.mipmap.ic_selected)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)

        findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_alipay).setCompoundDrawables(findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_alipay).compoundDrawables[0], null, if (payType == 1) drawable else null, null)
        findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_wechat).setCompoundDrawables(findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_wechat).compoundDrawables[0], null, if (payType == 2) drawable else null, null)
    }


    override fun initData() {
        // The avatar, nickname and member badge are filled only for a logged-in session; otherwise
        // the layout defaults stay.
        if (SessionManager.getInstance().isLoggedIn) {
            ImageLoadUtils.loadImageOrPlaceholder(SessionManager.getInstance().user.avatar, findViewById<BJCircleImageView>(ViewIds.iv_avatar), this)
            findViewById<TextView>(ViewIds.tv_name).text = SessionManager.getInstance().user.nickname
            if (SessionManager.getInstance().getUserRelatedInfo().vip) {
                findViewById<ImageView>(ViewIds.iv_user_member_sign).setImageResource(R.mipmap.ic_user_member)
            } else {
                findViewById<ImageView>(ViewIds.iv_user_member_sign).setImageResource(R.mipmap.ic_user_normal)
            }
        }

        findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_alipay).setOnClickListener {
            payType = 1
            updatePayIcons()
        }

        findViewById<AppCompatCheckedTextView>(ViewIds.tv_pay_wechat).setOnClickListener {
            payType = 2
            updatePayIcons()
        }

        MemberSetLoader().loadMemberSets(object : ModelCallback<List<MemberSet>> {

            override fun onSuccess(t: List<MemberSet>) {
                if (t.isNotEmpty()) {
                    // Shows the first combo's amount before any row has been bound.
                    findViewById<TextView>(ViewIds.tv_total_price).text = "需支付:" + ToastUtil.formatPrice(t.get(0).comboAmount) + "元"
                    // Cached only when the list is non-empty, so an empty response leaves any
                    // earlier cached list in place.
                    Hawk.put("HAWK_KEY_MEMBER_SET", t)
                }
                // Assigned before refreshMemberSetList, which reads memberSets to build the
                // adapter.
                memberSets = t
                refreshMemberSetList()
                updatePayIcons()
            }

            override fun onFailure(msg: String) {
                ToastUtil.showToast(this@JoinMemberActivity, msg)
            }
        })

        findViewById<TextView>(ViewIds.tv_join).setOnClickListener {

            // The loop keeps the comboId of the last selected combo. 0 counts as nothing selected,
            // so the click does nothing until some combo is selected.
            var comboId =0
            for (memberSet in memberSets) {
                comboId = if (memberSet.selected) {
                    memberSet.comboId
                } else {
                    comboId
                }
            }
            if (comboId ==(0)){
                return@setOnClickListener
            }

            // On success the server returns an order number string, which is handed to the chosen
            // payment path.
            MallApi().createRechargeOrder (comboId, object: ModelCallback<String> {

                override fun onSuccess(t: String) {
                    payByType(t)
                }

                override fun onFailure(msg: String?) {
                    ToastUtil.showToast(this@JoinMemberActivity, msg)
                }
            })
        }

        findViewById<TextView>(ViewIds.tv_tip).setOnClickListener {
            DialogUtil.showMessage(this, getString(R.string.member_tip), "优享会员说明")
        }
    }

    /**
     * Receives the WeChat payment outcome. Only a send failure and success are handled; every
     * other response code is ignored.
     */
    @Subscribe
    fun wechatPayCallback(event: WechatPayEvent) {
        when (event.responseCode) {
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                ToastUtil.showToast(this, resources.getString(R.string.no_wechat))
            }
            BaseResp.ErrCode.ERR_OK -> {
                DialogUtil.showTip(this, "会员购买成功")
            }
        }
    }

    /**
     * Fetches the Alipay order string for this order number, then starts payment with it.
     */
    fun requestAlipayOrder(orderNo: String) {
        OrderPayApi().requestPayData(orderNo, object: ModelCallback<String> {
            override fun onFailure(msg: String) {
                ToastUtil.showToast(this@JoinMemberActivity, msg)
            }

            override fun onSuccess(t: String) {
                startAlipay(t)
            }
        })
    }

    /**
     * The Alipay worker thread posts its result here, and it is delivered to handleMessage.
     */
    private val messageHandler = ActivityHandler(this@JoinMemberActivity)

    /**
     * payV2 blocks until the payment flow ends, so it runs on a new thread. The outcome is posted
     * back as a message with what = 9001 and a single-entry map.
     */
    private fun startAlipay(orderInfo: String) {
        val alipayRunnable = Runnable {
            val alipay = PayTask(this)

            // 调用支付接口，获取支付结果

            val result = alipay.payV2(orderInfo, true)
            println("result= " + result.toString())
            Log.e("result=", JSON.toJSONString(result))

            var alipayReturnCode = "PAY_CANCEL"
            // Literal-first comparisons cope with a missing resultStatus. For example, "9000" maps
            // to PAY_SUCCESS, "6001" maps to PAY_CANCEL, and any other value, including none, maps
            // to PAY_FAILED.
            if ("6001" == result["resultStatus"]) {
                alipayReturnCode = "PAY_CANCEL"
            } else if ("9000" == result["resultStatus"]) {
                alipayReturnCode = "PAY_SUCCESS"
            } else {
                alipayReturnCode = "PAY_FAILED"
            }

            // 支付结果返回到主线程
            val codeMap = HashMap<String, String>()
            codeMap["result"] = alipayReturnCode
            val message = Message()
            message.what = 9001
            message.obj = codeMap

            this@JoinMemberActivity.messageHandler.sendMessage(message)
        }
        Thread(alipayRunnable).start()
    }

    /**
     * Fetches a prepared PayReq for the order and sends it to WeChat. The result arrives later as
     * a WechatPayEvent, not through this callback.
     */
    fun requestWechatOrder(orderNo: String) {
        OrderPayApi().requestWechatPay(orderNo, object: ModelCallback<PayReq> {

            override fun onFailure(msg: String?) {
                ToastUtil.showToast(this@JoinMemberActivity, msg)
            }

            override fun onSuccess(t: PayReq) {
                //微信支付代码
                val api =
                    WXAPIFactory.createWXAPI(this@JoinMemberActivity, null)
                api.registerApp("YOUR_WECHAT_APP_ID")
                api.sendReq(t)
            }
        })
    }

    /**
     * Handles only code 9001, the Alipay result. A success shows a toast, while failure and cancel
     * show nothing.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {

            // Alipay result posted from the payment thread
            9001 -> {
                 // This is the map built in startAlipay, whose only key is "result".
                 val alipayResult = msg.obj as HashMap<String, String>

                when (val result = alipayResult.get("result")) {
                    "PAY_SUCCESS" -> {
                        ToastUtil.showToast(this, "会员购买成功")
                    }
                    "PAY_FAILED" -> {
                    }
                    "PAY_CANCEL" -> {
                    }
                }

            }
        }
    }


}
