/*
 * Shows the signed-in user's balance and a grid of recharge packages, and runs a recharge through
 * Alipay or WeChat Pay. Tapping recharge creates an order for the selected package through
 * MallApi. showPayDialog then opens a bottom sheet whose pay button passes the order number to
 * startAlipay or startWechatPay. Alipay results come back from a worker thread as message 9001 to
 * handleMessage, and WeChat results arrive as a WechatPayEvent on wechatPayCallback. On success
 * both call reloadUserInfo, which reruns initData; selectedRechargeSet, payType and pendingOrderNo
 * carry state between these steps.
 */
package com.solleza.fresh.mall.member.ui.activity

import android.content.Intent
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.UserRelatedInfo
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.main.MallApi
import com.solleza.fresh.mall.pay.OrderPayApi
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.Subscribe

class BalanceActivity : BaseActivity(), MessageHandlerView {

    /**
     * Built on the first showPayDialog call and reused afterwards.
     */
    private var payDialog: DialogPlus? = null
    /**
     * The package the recharge button orders; set from the list's selected flag in initData and
     * replaced when a package is tapped.
     */
    private var selectedRechargeSet: UserRelatedInfo.RechargeSet = UserRelatedInfo.RechargeSet()

    /**
     * Target of the Alipay result message; constructed with this activity as its
     * MessageHandlerView.
     */
    private val handler = ActivityHandler(this)
    override fun getLayoutId(): Int {
        return R.layout.activity_balance
    }

    override fun getTitleText(): String {
        return "账户余额"
    }

    /**
     * Reads everything from the session's cached user info, so when none is cached it only shows a
     * toast and fills no views. It also runs again after a successful payment to refresh the
     * balance and packages.
     */
    override fun initData() {
        val userRelatedInfo = SessionManager.instance.userRelatedInfo
        if (userRelatedInfo == null) {
            ToastUtil.showToast(this, "数据错误")
            return
        }
        if (userRelatedInfo.comboList.isNotEmpty()) {
            // Each flagged item overwrites the previous one, so the last flagged item in the list
            // wins: if items 1 and 3 are flagged, item 3 is chosen.
            for (rechargeSet in userRelatedInfo.comboList) {
                if (rechargeSet.selected) {
                    selectedRechargeSet = rechargeSet
                }
            }
        }
        actionTextView.text = "交易明细"
        actionTextView.visibility = View.VISIBLE
        actionTextView.setOnClickListener {
            startActivity(Intent(this, TransactionDetailActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_balance).text = ToastUtil.formatPrice(userRelatedInfo.balance)
        findViewById<RecyclerView>(R.id.rv_recharge_set).layoutManager = GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_recharge_set).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rv_recharge_set).adapter = ItemAdapter(R.layout.item_recharge_set, userRelatedInfo.comboList, { itemView, item ->
            itemView.findViewById<TextView>(R.id.tv_name).text = item.comboName
            itemView.findViewById<TextView>(R.id.tv_amount).text = ToastUtil.formatPrice(item.comboAmount) + "元"
            itemView.findViewById<ImageView>(R.id.iv_bg).setImageResource(if (item.style == 1) R.mipmap.recharge_set_bg_1 else R.mipmap.recharge_set_bg_2)
            itemView.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
                // Clears the flag on every item, not just the bound one, so after
                // notifyDataSetChanged rebinds the rows only the tapped package shows its check
                // mark.
                for (rechargeSet in (findViewById<RecyclerView>(R.id.rv_recharge_set).adapter as ItemAdapter<UserRelatedInfo.RechargeSet>).items) {
                    rechargeSet.selected = false
                }
                itemView.findViewById<ImageView>(R.id.iv_select).visibility = View.VISIBLE
                item.selected = true
                findViewById<RecyclerView>(R.id.rv_recharge_set).adapter.notifyDataSetChanged()
                selectedRechargeSet = item
            }
            // Set on every bind because rows are recycled; otherwise a reused view would keep the
            // previous item's check visibility.
            itemView.findViewById<ImageView>(R.id.iv_select).visibility = if (item.selected) View.VISIBLE else View.GONE
        }, null)

        findViewById<TextView>(R.id.tv_recharge).setOnClickListener {
            // Nothing happens until a package with a nonzero comboId is selected.
            if (selectedRechargeSet.comboId == 0) return@setOnClickListener
            // The server returns the new order number, which the pay dialog later pays.
            MallApi().createRechargeOrder(selectedRechargeSet.comboId, object : ModelCallback<String> {
                override fun onSuccess(orderNo: String) {
                    showPayDialog(orderNo)
                }

                override fun onFailure(msg: String) {
                    ToastUtil.showToast(this@BalanceActivity, msg)
                }

            })
        }
    }

    /**
     * Selected channel: 1 Alipay, 2 WeChat, 3 balance. showPayDialog resets it to 2 on every
     * opening, and the pay button acts only on 1 or 2.
     */
    private var payType = 3//默认余额支付；1 支付宝，2 微信
    /**
     * Kept in a field because the dialog's listeners are attached once; reading this value instead
     * of the first orderNo makes a reused dialog pay the latest order.
     */
    private var pendingOrderNo = ""
    private fun showPayDialog(orderNo: String) {
        pendingOrderNo = orderNo
        // Listeners are wired only when the dialog is first built.
        if (payDialog == null) {
            payDialog = DialogPlus.newDialog(this)
                    .setContentHolder(ViewHolder(R.layout.dialog_order_pay_select))
                    .setCancelable(false)
                    .setContentBackgroundResource(android.R.color.transparent)
                    .setGravity(Gravity.BOTTOM)
                    .create()
            payDialog?.holderView?.findViewById<View>(R.id.iv_close)?.setOnClickListener { payDialog?.dismiss() }
            payDialog?.holderView?.findViewById<View>(R.id.iv_alipay)?.setOnClickListener {
                payType = 1
                updatePayIcons()
            }
            payDialog?.holderView?.findViewById<View>(R.id.iv_wechat)?.setOnClickListener {
                payType = 2
                updatePayIcons()
            }
            // Any other payType leaves the dialog open and starts nothing.
            payDialog?.holderView?.findViewById<View>(R.id.tv_to_pay)?.setOnClickListener {
                when (payType) {
                    1 -> {
                        startAlipay(pendingOrderNo)
                        payDialog?.dismiss()
                    }
                    2 -> {
                        startWechatPay(pendingOrderNo)
                        payDialog?.dismiss()
                    }
                }
            }
        }
        // Every opening preselects WeChat and hides the balance row, so only Alipay and WeChat can
        // be picked.
        payType = 2
        payDialog?.holderView?.findViewById<View>(R.id.iv_balance)?.visibility = View.GONE
        payDialog?.holderView?.findViewById<View>(R.id.tv_pay_balance)?.visibility = View.GONE
        (payDialog?.holderView?.findViewById<View>(R.id.tv_payment) as TextView).text = ToastUtil.formatPrice(selectedRechargeSet.comboAmount)
        updatePayIcons()
        payDialog?.show()
    }

    /**
     * Refetches user info, and on success initData reads the session again to rebuild the balance
     * text and package grid; failures are ignored.
     */
    private fun reloadUserInfo() {
        val mallApi = MallApi()
        mallApi.getUserRelatedInfo(object : ActionCallback {
            override fun onSuccess() {
                initData()
            }

            override fun onFailure(message: String) {
            }

        })
    }

    /**
     * Marks only the icon matching payType as selected. The casts throw if payDialog has not been
     * created, so it is called only from showPayDialog and the dialog's own listeners.
     */
    private fun updatePayIcons() {
        val ivAlipay = payDialog?.holderView?.findViewById<View>(R.id.iv_alipay) as ImageView
        val ivWechat = payDialog?.holderView?.findViewById<View>(R.id.iv_wechat) as ImageView
        val ivBalance = payDialog?.holderView?.findViewById<View>(R.id.iv_balance) as ImageView
        ivBalance.setImageResource(if (payType == 3) R.mipmap.ic_selected else R.mipmap.ic_unselected)
        ivAlipay.setImageResource(if (payType == 1) R.mipmap.ic_selected else R.mipmap.ic_unselected)
        ivWechat.setImageResource(if (payType == 2) R.mipmap.ic_selected else R.mipmap.ic_unselected)
    }

    /**
     * Only message 9001, posted by payOrder, is handled; cancelled and failed payments change
     * nothing.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // 支付宝支付结果
            9001 -> {
                val hashMap = msg.obj as HashMap<String, String>
                when (hashMap["result"]) {
                    "PAY_SUCCESS" -> {
                        ToastUtil.showToast(this, "储值成功")
                        reloadUserInfo()
                    }
                    "PAY_CANCEL" -> {

                    }
                    "PAY_FAILED" -> {

                    }
                }

            }
        }
    }

    /**
     * Fetches a signed order string for the order from the server, then passes it to payOrder.
     */
    fun startAlipay(orderNo: String) {
        OrderPayApi().requestPayData(orderNo, object : ModelCallback<String> {
            override fun onSuccess(orderString: String) {
                payOrder(orderString)
            }

            override fun onFailure(msg: String) {
                ToastUtil.showToast(this@BalanceActivity, msg)
            }

            fun payOrder(orderInfo: String) {
                // payV2 blocks while the Alipay flow runs, so it is called on a new thread, and
                // the outcome is sent back through handler rather than shown here.
                val runnable = Runnable {
                    // 构造PayTask 对象
                    val alipay = PayTask(this@BalanceActivity)
                    // 调用支付接口，获取支付结果
                    val result = alipay.payV2(orderInfo, true)
                    println("result= " + result)
                    Log.e("result=", JSON.toJSONString(result))
                    var resultString = ""
                    // resultStatus 6001 maps to PAY_CANCEL and 9000 to PAY_SUCCESS; any other
                    // value, including a missing one, becomes PAY_FAILED.
                    if ("6001" == result["resultStatus"]) {
                        resultString = "PAY_CANCEL"
                    } else if ("9000" == result["resultStatus"]) {
                        resultString = "PAY_SUCCESS"
                    } else {
                        resultString = "PAY_FAILED"
                    }
                    val ret = HashMap<String, String>()
                    ret["result"] = resultString
                    val msg = Message()
                    msg.what = 9001
                    msg.obj = ret
                    handler.sendMessage(msg)
                }

                val payThread = Thread(runnable)
                payThread.start()
            }

        })
    }

    /**
     * The server supplies a ready PayReq, which is sent to WeChat; the outcome is not returned
     * here but handled in wechatPayCallback.
     */
    fun startWechatPay(orderNo: String) {
        OrderPayApi().requestWechatPay(orderNo, object : ModelCallback<PayReq> {
            override fun onSuccess(payReq: PayReq) {
                val api = WXAPIFactory.createWXAPI(this@BalanceActivity, null)
                api.registerApp("YOUR_WECHAT_APP_ID")
                api.sendReq(payReq)
            }

            override fun onFailure(msg: String) {
                ToastUtil.showToast(this@BalanceActivity, msg)
            }

        })
    }

    /**
     * Handles WeChat payment results delivered as events. ERR_OK confirms and reloads the balance,
     * ERR_SENT_FAILED shows the no_wechat message, and any other code, such as a cancel, does
     * nothing.
     */
    @Subscribe
    fun wechatPayCallback(payEvent: WechatPayEvent) {
        when (payEvent.responseCode) {
            BaseResp.ErrCode.ERR_OK -> {
                DialogUtil.showTip(this, "储值成功")
                reloadUserInfo()
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                ToastUtil.showToast(this, this.getResources().getString(R.string.no_wechat))
            }
        }
    }
}
