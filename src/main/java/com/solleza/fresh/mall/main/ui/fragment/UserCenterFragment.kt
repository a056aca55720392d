/*
 * Drives the user-center screen: it shows the signed-in user's profile, order-count badges,
 * balance, coupon and red-packet counts and recharge packages, and it starts a recharge payment
 * through Alipay or WeChat. Display data comes from SessionManager. When a session exists,
 * getUserRelatedInfo is fetched and refreshAccountInfo then reads the loaded info back from
 * SessionManager. A recharge runs startRecharge, then createRechargeOrder, then the shared pay
 * dialog, then payByAlipay or payByWechat. Alipay outcomes return as a message to handleMessage
 * and WeChat outcomes as a WechatPayEvent; the screen also refreshes on resume and on login,
 * logout and bind-phone events received over EventBus.
 */
package com.solleza.fresh.mall.main.ui.fragment

import android.content.Intent
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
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
import com.orhanobut.hawk.Hawk
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.BJCircleImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.ui.activity.AddressActivity
import com.solleza.fresh.mall.pay.OrderPayApi
import com.solleza.fresh.mall.baen.UserRelatedInfo
import com.solleza.fresh.mall.collection.CollectionActivity
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.event.BindPhoneSuccess
import com.solleza.fresh.mall.event.LoginSuccess
import com.solleza.fresh.mall.event.LogoutSuccess
import com.solleza.fresh.mall.event.UpdateUserSignEvent
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity
import com.solleza.fresh.mall.invoice.ui.OrderListForInvoiceActivity
import com.solleza.fresh.mall.main.MallApi
import com.solleza.fresh.mall.main.ui.activity.GiftExchangeActivity
import com.solleza.fresh.mall.main.ui.activity.InviteActivity
import com.solleza.fresh.mall.main.ui.activity.LoginActivity
import com.solleza.fresh.mall.main.ui.activity.SettingActivity
import com.solleza.fresh.mall.main.ui.activity.UserActivity
import com.solleza.fresh.mall.member.ui.activity.BalanceActivity
import com.solleza.fresh.mall.member.ui.activity.JoinMemberActivity
import com.solleza.fresh.mall.member.ui.activity.PrivilegeActivity
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity
import com.solleza.fresh.mall.seafood.ui.activity.SeafoodActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import q.rorbin.badgeview.QBadgeView
import java.util.HashMap

/**
 * Implements View.OnClickListener for the views wired to onClick in initData, and
 * MessageHandlerView; messageHandler is built around this fragment, and payByAlipay sends its
 * outcome through it.
 */
class UserCenterFragment : BaseFragment(), View.OnClickListener, MessageHandlerView {

    /**
     * Id-to-view map used by findCachedView, created on first lookup and emptied in onDestroyView
     * so views from a destroyed layout are not handed out again.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The order badges are bound in initData to the four order-status tabs; refreshUserInfo zeroes
     * them when signed out and refreshAccountInfo sets them from the order counts.
     */
    private var waitPayBadge: QBadgeView? = null
    private var waitSendBadge: QBadgeView? = null
    private var hasSendBadge: QBadgeView? = null
    private var waitCommentBadge: QBadgeView? = null
    private var extraBadge: QBadgeView? = null
    /**
     * Selected payment method: 1 is Alipay, 2 is WeChat and 3 is balance. showPayDialog resets it
     * to 2 on every show, and updatePayIcons marks the matching icon.
     */
    private var payType = 2
    /**
     * Set after a WeChat request is sent and cleared on the first ERR_OK WechatPayEvent, so only a
     * payment started from this screen leads to the success tip and refresh.
     */
    private var waitingWechatResult = false
    /**
     * Built on first use and reused afterwards; its click listeners are attached only at that
     * first build.
     */
    private var payDialog: DialogPlus? = null
    // order paid by the dialog's pay button; updated each time the dialog is shown
    private var payOrderNo = ""

    /**
     * When signed out, it resets name, avatar, badges and amounts without a network call and hides
     * the member sign. When signed in, it shows the name and avatar at once and then fetches
     * related info. Only on success does it show the member sign and call refreshAccountInfo; on
     * failure the earlier amounts stay on screen and the message is toasted.
     */
    private fun refreshUserInfo() {
        if (!SessionManager.getInstance().isLoggedIn()) {
            val ivAvatar = rootView?.findViewById<View>(R.id.iv_avatar) as BJCircleImageView
            val tvName = rootView?.findViewById<View>(R.id.tv_name) as TextView
            val toJoinTv = rootView?.findViewById<View>(R.id.tv_to_join_member) as TextView

            tvName.text = getResString(R.string.no_login)

            ImageLoadUtils.loadImage("", ivAvatar, activity)

            waitPayBadge?.setBadgeNumber(0)
            waitSendBadge?.setBadgeNumber(0)
            waitCommentBadge?.setBadgeNumber(0)
            hasSendBadge?.setBadgeNumber(0)


            (rootView?.findViewById<View>(R.id.tv_balance) as TextView).text = "¥0.00"
            (rootView?.findViewById<View>(R.id.tv_coupon_num) as TextView).text = "0"
            (rootView?.findViewById<View>(R.id.tv_hongbao_num) as TextView).text = "0"

            // The member sign is hidden here and shown again only after a successful fetch for a
            // signed-in user.
            rootView?.findViewById<View>(R.id.iv_user_member_sign)?.visibility = View.GONE
            toJoinTv.text = "开通会员"
        } else {
            val user = SessionManager.getInstance().user
            val tvName = rootView?.findViewById<View>(R.id.tv_name) as TextView
            tvName.text = user.nickname
            val ivAvatar = rootView?.findViewById<View>(R.id.iv_avatar) as BJCircleImageView
            ImageLoadUtils.loadImage(user.avatar, ivAvatar, activity)
            ivAvatar.setBorderColor(resources.getColor(R.color.navpage))
            ivAvatar.setBorderWidth(8)

            MallApi().getUserRelatedInfo(object : ActionCallback {
                override fun onSuccess() {
                    val ivSign = rootView?.findViewById<View>(R.id.iv_user_member_sign) as ImageView
                    ivSign.visibility = View.VISIBLE
                    // The vip flag picks the member icon; otherwise the normal icon is shown.
                    ivSign.setImageResource(if (SessionManager.getInstance().userRelatedInfo.vip) R.mipmap.ic_user_member else R.mipmap.ic_user_normal)
                    refreshAccountInfo()
                }

                override fun onFailure(message: String) {
                    ToastUtil.showToast(activity, message)
                }
            })
        }
    }

    /**
     * Fills the badges, balance, coupon and red-packet counts, the recharge-package row and the
     * member button from the related info held by SessionManager. Call it only after that info has
     * been loaded, as refreshUserInfo does in its success callback.
     */
    private fun refreshAccountInfo() {
        val info = SessionManager.getInstance().userRelatedInfo

        waitPayBadge?.setBadgeNumber(info.orderCount.waitPay)
        waitSendBadge?.setBadgeNumber(info.orderCount.waitDeliver)
        waitCommentBadge?.setBadgeNumber(info.orderCount.waitComment)
        hasSendBadge?.setBadgeNumber(info.orderCount.waitReceive)
        (rootView?.findViewById<View>(R.id.tv_balance) as TextView).text = ToastUtil.formatPrice(info.balance)
        (rootView?.findViewById<View>(R.id.tv_coupon_num) as TextView).text = info.coupon.toString()
        (rootView?.findViewById<View>(R.id.tv_hongbao_num) as TextView).text = info.redPacket.toString()
        // The layout manager and adapter are replaced on every refresh, so a package selection
        // survives only as the selected flag on the package objects.
        val recyclerView = rootView?.findViewById<View>(R.id.rv_recharge_set) as RecyclerView
        val rlm = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = rlm
        recyclerView.isFocusableInTouchMode = false
        recyclerView.requestFocus()
        recyclerView.adapter = ItemAdapter(R.layout.item_recharge_set, info.comboList, { view: View, rechargeSet: UserRelatedInfo.RechargeSet ->
            val money = "${ToastUtil.formatPrice(rechargeSet.comboAmount)} 元"

            val ssb = SpannableString(money)
            // Shrinks only the final character, the unit after the space, to half size; for a
            // 9-character string the span runs from index 8 to 9.
            ssb.setSpan(RelativeSizeSpan(0.5f), money.length - 1, money.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            view.findViewById<TextView>(R.id.tv_amount).text = ssb
            view.findViewById<TextView>(R.id.tv_name).text = rechargeSet.comboName

            // A style of 1 uses the first background, and every other value uses the second.
            view.findViewById<ImageView>(R.id.iv_bg).setImageResource(
                    if (rechargeSet.style == 1) R.mipmap.recharge_set_bg_1 else R.mipmap.recharge_set_bg_2)

            // Selecting a package clears the flag on every adapter item, sets it on this one and
            // rebinds all rows, so at most one row shows iv_select. startRecharge later finds the
            // chosen package by this flag.
            view.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
                (recyclerView.adapter as ItemAdapter<UserRelatedInfo.RechargeSet>).items.forEach { it.selected = false }

                view.findViewById<ImageView>(R.id.iv_select).visibility = View.VISIBLE

                rechargeSet.selected = true
                recyclerView.adapter.notifyDataSetChanged()
            }

            // Visibility is set from the flag on every bind, because reused rows must not keep the
            // tick of an earlier package.
            view.findViewById<ImageView>(R.id.iv_select).visibility = if (rechargeSet.selected) View.VISIBLE else View.GONE
        }, null)

        val toJoinTv = rootView?.findViewById<View>(R.id.tv_to_join_member) as TextView
        toJoinTv.text = if (info.vip) "我的权益" else "开通会员"
    }

    /**
     * Shows the bottom pay sheet for one recharge order, with the package's comboAmount as the
     * amount. The balance option views are hidden here, so only Alipay and WeChat can be picked,
     * although updatePayIcons still sets the balance icon.
     */
    private fun showPayDialog(orderNo: String, set: UserRelatedInfo.RechargeSet) {
        if (payDialog == null) {
            payDialog = DialogPlus.newDialog(activity)
                    .setContentHolder(ViewHolder(R.layout.dialog_order_pay_select))
                    .setCancelable(false)
                    .setContentBackgroundResource(android.R.color.transparent)
                    .setGravity(Gravity.BOTTOM)
                    .create()

            // The sheet is not cancelable, so the close icon dismisses it without paying.
            payDialog?.holderView?.findViewById<View>(R.id.iv_close)?.setOnClickListener {
                payDialog?.dismiss()
            }

            payDialog?.holderView?.findViewById<View>(R.id.iv_alipay)?.setOnClickListener {
                payType = 1

                updatePayIcons()

            }

            payDialog?.holderView?.findViewById<View>(R.id.iv_wechat)?.setOnClickListener {
                payType = 2

                updatePayIcons()
            }


            // Reads payOrderNo rather than the orderNo parameter. This listener is created only
            // while showing the first order, so a captured parameter would keep paying that first
            // order.
            payDialog?.holderView?.findViewById<View>(R.id.tv_to_pay)?.setOnClickListener {

                when (payType) {
                    1 -> {
                        payByAlipay(payOrderNo)
                        payDialog?.dismiss()
                    }
                    2 -> {
                        payByWechat(payOrderNo)
                        payDialog?.dismiss()
                    }
                    else -> ToastUtil.showToast(activity, "请选择支付方式")
                }
            }


        }

        // WeChat is preselected on each show, whatever was picked for the previous order.
        payType = 2
        payOrderNo = orderNo

        // Only the amount and the option state change per order; the rest of the sheet was set up
        // when it was first built.
        val tvPayment = payDialog?.holderView?.findViewById<View>(R.id.tv_payment) as TextView
        tvPayment.text = ToastUtil.formatPrice(set.comboAmount)

        payDialog?.holderView?.findViewById<View>(R.id.iv_balance)?.visibility = View.GONE
        payDialog?.holderView?.findViewById<View>(R.id.tv_pay_balance)?.visibility = View.GONE

        updatePayIcons()

        payDialog?.show()
    }


    /**
     * Sets each of the three icons from payType. For example, payType 1 gives Alipay ic_selected
     * and the balance and WeChat icons ic_unselected.
     */
    private fun updatePayIcons() {
        val ivAlipay = payDialog?.holderView?.findViewById<View>(R.id.iv_alipay) as ImageView
        val ivWechat = payDialog?.holderView?.findViewById<View>(R.id.iv_wechat) as ImageView
        val ivBalance = payDialog?.holderView?.findViewById<View>(R.id.iv_balance) as ImageView

        ivBalance.setImageResource(if (payType == 3) R.mipmap.ic_selected else R.mipmap.ic_unselected)
        ivAlipay.setImageResource(
                if (payType == 1) R.mipmap.ic_selected
                else R.mipmap.ic_unselected
        )
        ivWechat.setImageResource(
                if (payType == 2) R.mipmap.ic_selected
                else R.mipmap.ic_unselected
        )

    }

    /**
     * Does nothing when there are no packages. Otherwise it creates a recharge order for the
     * chosen package's comboId and, once the server returns the order number, shows the pay dialog
     * for that order and package.
     */
    private fun startRecharge() {
        if (SessionManager.getInstance().userRelatedInfo.comboList.isNotEmpty()) {
            // the last selected package wins; an empty one is used when none is selected
            var rechargeSet = UserRelatedInfo.RechargeSet()
            for (set in SessionManager.getInstance().userRelatedInfo.comboList) {
                if (set.selected) {
                    rechargeSet = set
                }
            }

            MallApi().createRechargeOrder(rechargeSet.comboId, object : ModelCallback<String> {

                override fun onSuccess(orderNo: String) {
                    showPayDialog(orderNo, rechargeSet)
                }

                override fun onFailure(message: String?) {
                    ToastUtil.showToast(activity, message)
                }
            })
        }
    }

    /**
     * Receives the Alipay outcome: what 9001 with a map holding the key "result" is the message
     * payByAlipay sends. Only PAY_SUCCESS acts, by showing a tip and reloading account data;
     * PAY_FAILED, PAY_CANCEL and other values are ignored.
     */
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            9001 -> {
                val payResult = msg.obj as HashMap<String, String>
                val result: String? = payResult["result"]
                when (result) {
                    "PAY_SUCCESS" -> {
                        ToastUtil.showToast(activity, "储值成功")
                        startRechargeRefresh()
                    }
                    "PAY_FAILED" -> {

                    }
                    "PAY_CANCEL" -> {

                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Fetches related info and then redraws through refreshUserInfo, which fetches it once more
     * for a signed-in user before filling the amounts. Failures are silent.
     */
    private fun startRechargeRefresh() {
        MallApi().getUserRelatedInfo(object : ActionCallback {

            override fun onSuccess() {
                refreshUserInfo()
            }

            override fun onFailure(message: String) {

            }
        })
    }

    /**
     * Asks the server for the signed order string, then runs PayTask.payV2 on a new thread because
     * the call blocks until Alipay returns. The resultStatus of the result map becomes a status
     * string, which is posted as message 9001.
     */
    fun payByAlipay(orderNo: String) {
        val api = OrderPayApi()
        api.requestPayData(orderNo, object : ModelCallback<String> {
            override fun onSuccess(data: String) {
                val payRunnable = Runnable {
                    val alipay = PayTask(activity)
                    val result = alipay.payV2(data, true)
                    println("result= $result")
                    Log.e("result=", JSON.toJSONString(result))
                    // For example, "9000" gives PAY_SUCCESS, "6001" gives PAY_CANCEL, and any
                    // other value or a missing key gives PAY_FAILED.
                    val payStatus = when (result["resultStatus"]) {
                        "6001" -> "PAY_CANCEL"
                        "9000" -> "PAY_SUCCESS"
                        else -> "PAY_FAILED"
                    }
                    val payResult = HashMap<String, String>()
                    payResult["result"] = payStatus
                    val msg = Message()
                    msg.what = 9001
                    msg.obj = payResult
                    // The outcome is handed to messageHandler rather than acted on in this worker
                    // thread.
                    messageHandler.sendMessage(msg)
                }

                val payThread = Thread(payRunnable)
                payThread.start()
            }

            override fun onFailure(message: String) {
                ToastUtil.showToast(activity, message)
            }
        })
    }

    /**
     * Gets a ready PayReq from the server and sends it to the WeChat app. The outcome arrives
     * later as a WechatPayEvent, which wechatPayCallback handles.
     */
    fun payByWechat(orderNo: String) {
        val api = OrderPayApi()
        api.requestWechatPay(orderNo, object : ModelCallback<PayReq> {
            override fun onSuccess(payReq: PayReq) {
                val wxapi = WXAPIFactory.createWXAPI(activity, null)
                wxapi.registerApp("YOUR_WECHAT_APP_ID")

                wxapi.sendReq(payReq)

                // Set only after sendReq, so a failed server request leaves the flag false.
                waitingWechatResult = true
            }

            override fun onFailure(message: String) {
                ToastUtil.showToast(activity, message)
            }
        })
    }

    @Subscribe
    fun bindPhoneSuccess(event: BindPhoneSuccess) {
        refreshUserInfo()
    }

    override fun getTitle(): String {
        return getResString(R.string.user_center)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user
    }

    /**
     * Looks up views by id through the map, creating the map on the first call. It returns null
     * before the fragment has a view, without caching anything. A lookup that finds nothing is
     * stored as null and retried on the next call, since a null entry counts as a miss.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val fragmentView = view ?: return null
            cachedView = fragmentView.findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }

    /**
     * Wires click targets, creates and styles the order badges, registers for EventBus events and
     * sets the member tip. The tabs and icons go through onClick; the member, coupon, balance,
     * red-packet, recharge, privilege and invite areas use their own lambdas.
     */
    override fun initData() {

        rootView?.findViewById<View>(R.id.tv_gm)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_collection)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_gift)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_invoice)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_gm)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_user_order)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_wait_pay)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_wait_send)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_wait_comment)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.tv_has_send)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.iv_setting)?.setOnClickListener(this)
        rootView?.findViewById<View>(R.id.iv_avatar)?.setOnClickListener(this)


        // Each badge is attached to its order tab view; the cast keeps the QBadgeView type for the
        // styling calls below.
        waitPayBadge = QBadgeView(context).bindTarget(rootView?.findViewById<View>(R.id.tv_wait_pay)) as QBadgeView
        waitSendBadge = QBadgeView(context).bindTarget(rootView?.findViewById<View>(R.id.tv_wait_send)) as QBadgeView
        hasSendBadge = QBadgeView(context).bindTarget(rootView?.findViewById<View>(R.id.tv_has_send)) as QBadgeView
        waitCommentBadge = QBadgeView(context).bindTarget(rootView?.findViewById<View>(R.id.tv_wait_comment)) as QBadgeView


        val white = resources.getColor(R.color.white)
        val red = resources.getColor(R.color.text_money_red)

        waitPayBadge?.setBadgeBackgroundColor(white)?.setExactMode(false)
        waitSendBadge?.setBadgeBackgroundColor(white)?.setExactMode(false)
        hasSendBadge?.setBadgeBackgroundColor(white)?.setExactMode(false)
        waitCommentBadge?.setBadgeBackgroundColor(white)?.setExactMode(false)
        extraBadge?.setBadgeBackgroundColor(white)?.setExactMode(false)

        waitPayBadge?.stroke(red, 1f, true)
        waitSendBadge?.stroke(red, 1f, true)
        hasSendBadge?.stroke(red, 1f, true)
        waitCommentBadge?.stroke(red, 1f, true)

        waitPayBadge?.setBadgeTextColor(red)
        waitSendBadge?.setBadgeTextColor(red)
        hasSendBadge?.setBadgeTextColor(red)
        waitCommentBadge?.setBadgeTextColor(red)

        // Paired with unregister in onDestroy; the @Subscribe methods receive events only between
        // these two calls.
        EventBus.getDefault().register(this)

        rootView?.findViewById<View>(R.id.layout_join_member)?.setOnClickListener {
            val intent = Intent(activity, PrivilegeActivity::class.java)
            startActivity(intent)
        }

        rootView?.findViewById<View>(R.id.tv_name)?.setOnClickListener {
            // Works like the avatar case in onClick: the profile screen opens for a signed-in
            // user, and otherwise login opens with the activity_in and activity_keep transition.
            if (SessionManager.getInstance().isLoggedIn()) {
                val intent = Intent(context, UserActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
                activity.overridePendingTransition(R.anim.activity_in, R.anim.activity_keep)
            }
        }

        rootView?.findViewById<View>(R.id.tv_to_join_member)?.setOnClickListener {
            if (!SessionManager.getInstance().isLoggedIn()) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                if (!SessionManager.getInstance().userRelatedInfo.vip) {
                    val intent = Intent(activity, JoinMemberActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(activity, PrivilegeActivity::class.java)
                    startActivity(intent)
                }
            }
        }


        rootView?.findViewById<View>(R.id.layout_coupon)?.setOnClickListener {
            if (!SessionManager.getInstance().isLoggedIn()) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                val intent = Intent(context, CouponActivity::class.java)
                startActivity(intent)
            }
        }

        rootView?.findViewById<View>(R.id.layout_balance)?.setOnClickListener{
            if (!SessionManager.getInstance().isLoggedIn()) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                val intent = Intent(context, BalanceActivity::class.java)
                startActivity(intent)
            }
        }

        rootView?.findViewById<View>(R.id.layout_hongbao)?.setOnClickListener{
            if (!SessionManager.getInstance().isLoggedIn()) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                val intent = Intent(context, SeafoodActivity::class.java)
                startActivity(intent)
            }
        }

        // Recharge requires a session, because startRecharge reads the signed-in user's package
        // list.
        rootView?.findViewById<View>(R.id.tv_recharge)?.setOnClickListener{
            if (!SessionManager.getInstance().isLoggedIn()) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                startRecharge()
            }
        }


        // Each of the four privilege entries opens the same screen with its own KEY_PRIVILEGE
        // value, from 0 to 3.
        rootView?.findViewById<View>(R.id.tv_privilege_1)?.setOnClickListener{
            val intent = Intent(context, PrivilegeActivity::class.java)
            intent.putExtra("KEY_PRIVILEGE", 0)
            startActivity(intent)
        }

        rootView?.findViewById<View>(R.id.tv_privilege_2)?.setOnClickListener{
            val intent = Intent(context, PrivilegeActivity::class.java)
            intent.putExtra("KEY_PRIVILEGE", 1)
            startActivity(intent)
        }

        rootView?.findViewById<View>(R.id.tv_privilege_3)?.setOnClickListener{
            val intent = Intent(context, PrivilegeActivity::class.java)
            intent.putExtra("KEY_PRIVILEGE", 2)
            startActivity(intent)
        }

        rootView?.findViewById<View>(R.id.tv_privilege_4)?.setOnClickListener{
            val intent = Intent(context, PrivilegeActivity::class.java)
            intent.putExtra("KEY_PRIVILEGE", 3)
            startActivity(intent)
        }

        rootView?.findViewById<View>(R.id.layout_invite)?.setOnClickListener{
            if (!SessionManager.getInstance().isLoggedIn()) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                val intent = Intent(activity, InviteActivity::class.java)
                startActivity(intent)
            }
        }


        // The text is 15 characters long, so text.length - 8 is 7, and the red span covers indices
        // 7 to 15: the last 8 characters, which hold the amount.
        val text = "成为会员,每月可省151.3元"
        val ssb = SpannableString(text)
        val span = ForegroundColorSpan(context.resources.getColor(R.color.text_money_red))

        ssb.setSpan(span, text.length - 8, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        (rootView?.findViewById<View>(R.id.tv_member_tip) as TextView).text = ssb
    }

    /**
     * After this, the next findCachedView call looks views up again in the new layout.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    @Subscribe
    fun loginSuccess(event: LoginSuccess) {
        refreshUserInfo()
    }

    @Subscribe
    fun logoutSuccess(event: LogoutSuccess) {
        refreshUserInfo()
    }

    /**
     * Routes clicks by view id. Every destination except customer service and settings requires a
     * session and opens LoginActivity instead when signed out. KEY_ORDER_STATUS is 1 for wait-pay,
     * 2 for wait-send, 3 for has-send and 4 for wait-comment, and the full order list gets no
     * extra.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_gm -> NavigationHelper.openCustomerService(context)
            R.id.tv_address -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, AddressActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.iv_avatar -> {
                if (SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, UserActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                    activity.overridePendingTransition(R.anim.activity_in, R.anim.activity_keep)
                }
            }
            R.id.tv_wait_send -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, OrderListActivity::class.java)
                    intent.putExtra("KEY_ORDER_STATUS", 2)
                    startActivity(intent)
                }
            }

            R.id.layout_user_info -> {
                if (SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, UserActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                    activity.overridePendingTransition(R.anim.activity_in, R.anim.activity_keep)
                }
            }
            R.id.iv_setting -> {
                val intent = Intent(context, SettingActivity::class.java)
                // Started for a result with REQUEST_CODE from the companion object.
                startActivityForResult(intent, REQUEST_CODE)
            }
            R.id.tv_user_order -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, OrderListActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.tv_wait_pay -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, OrderListActivity::class.java)
                    intent.putExtra("KEY_ORDER_STATUS", 1)
                    startActivity(intent)
                }
            }
            R.id.tv_has_send -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, OrderListActivity::class.java)
                    intent.putExtra("KEY_ORDER_STATUS", 3)
                    startActivity(intent)
                }
            }

            R.id.tv_wait_comment -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, OrderListActivity::class.java)
                    intent.putExtra("KEY_ORDER_STATUS", 4)
                    startActivity(intent)
                }
            }
            R.id.tv_collection -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, CollectionActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.tv_gift -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, GiftExchangeActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.tv_invoice -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    startActivity(Intent(context, OrderListForInvoiceActivity::class.java))
                }
            }
            R.id.tv_coupon -> {
                if (!SessionManager.getInstance().isLoggedIn()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, CouponActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Refreshes on every resume, so changes made on other screens show when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        refreshUserInfo()
    }

    @Subscribe
    fun updateUserSign(event: UpdateUserSignEvent) {
        Hawk.get("HAWK_KEY_HAS_LOOK_COUPON", false)
    }

    companion object {

        private var REQUEST_CODE = 2001
    }


    /**
     * ERR_OK counts only when waitingWechatResult is set; it then shows the success tip, reloads
     * account data and clears the flag. ERR_SENT_FAILED shows the no_wechat message whether or not
     * a payment started here, and other codes, including cancel, are ignored.
     */
    @Subscribe
    fun wechatPayCallback(event: WechatPayEvent) {
        when (event.responseCode) {
            BaseResp.ErrCode.ERR_OK -> if (waitingWechatResult) {
                DialogUtil.showTip(activity, "储值成功")
                startRechargeRefresh()

                waitingWechatResult = false
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> ToastUtil.showToast(activity, resources.getString(R.string.no_wechat))
            else -> {
            }
        }
    }


    /**
     * Created with this fragment as its MessageHandlerView; payByAlipay posts its outcome through
     * it.
     */
    private val messageHandler = ActivityHandler(this)


}
