/*
 * Shows one order, loaded by the order number passed in the intent, and lets the user pay, cancel,
 * refund, delete, review, reorder or call the courier. The presenter answers through the
 * OrderDetailView callbacks; each callback updates the shared `order` field, usually only its
 * orderStatus, and then rebinds the screen through bindOrderInfo. The status string picks the
 * action buttons, time rows, countdown and header text. Payment uses a reused bottom dialog with
 * three routes: an Alipay task on a worker thread posting back through the handler, a WeChat
 * request answered by an EventBus event, and a balance payment through the presenter.
 */
package com.solleza.fresh.mall.order.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.AppCompatCheckedTextView
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.iwgang.countdownview.CountdownView

import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.callback.ModelCallback
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.DeliveryInfo
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.OrderItem
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.LocationUtils
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import com.solleza.fresh.mall.order.view.OrderDetailPresenter
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_order_detail.*

import org.greenrobot.eventbus.Subscribe

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OrderDetailActivity : BaseActivity(), MessageHandlerView, OrderDetailPresenter.OrderDetailView {

    /**
     * Starts as an empty GoodsOrder until showOrderDetail replaces it. After that, callbacks edit
     * its orderStatus in place instead of reloading from the presenter, so the screen reflects
     * local changes until the activity is reopened.
     */
    private var order: GoodsOrder = GoodsOrder()
    /**
     * Stays null until showDeliveryInfo runs; the courier call dialog and dialEmployee read the
     * phone number from here.
     */
    private var deliveryInfo: DeliveryInfo? = null
    /**
     * Holds the method picked in the pay dialog; it survives between dialog shows because the
     * dialog instance is reused.
     */
    private var payMethod = OrderListActivity.TYPE_BALANCE
    private val presenter = OrderDetailPresenter(this)
    /**
     * Created on the first pay click and only re-shown afterwards, so the amount and balance text
     * set at creation are not recomputed.
     */
    private var payDialog: DialogPlus? = null
    /**
     * Set by the cancel or delete click just before showTipDialog reads it; with -1 the
     * confirmation does nothing.
     */
    private var pendingAction: Int = -1 //1 取消订单 2 删除订单
    override fun getTitleText(): String {
        return getStringById(R.string.order_detail)
    }

    /**
     * Carries the payment result (what = 9001) from the Alipay worker thread to handleMessage so
     * the views are touched off that thread.
     */
    private var handler: ActivityHandler<OrderDetailActivity> = ActivityHandler(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1001 is the comment screen and 1002 is the refund screen; a result other than
        // RESULT_OK leaves the order untouched.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {
                    val result = data?.getStringExtra("KEY_RESULT_COMMIT_COMMENT")
                    if (result == "SUCCESS") {
                        // A submitted comment closes this screen instead of rebinding it.
                        finish()
                    }
                }
                1002 -> {
                    val result = data?.getStringExtra("KEY_RESULT_APPLY_REFUND")
                    if (result == "SUCCESS") {
                        ToastUtil.showToast(this, "申请退款成功")
                        // A granted refund is applied locally as ORDER_CLOSE; the status switch in
                        // bindOrderInfo then picks the ORDER_CLOSE branch.
                        order.orderStatus = "ORDER_CLOSE"
                        bindOrderInfo()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.order_gm, menu)
        return true
    }

    override fun onDestroy() {
        // Stopping the countdown here keeps its end listener from rebinding views after the
        // activity is gone.
        time_countdown.stop()
        AnalyticsHelper.instance.trackEventWithParamAndDuration(this, "EVENT_ORDER_BROWSE_ORDER_DETAIL", order.orderNo, durationSeconds)
        super.onDestroy()
    }

    override fun initData() {
        // Presenter callbacks fill in the order later; until then `order` stays the default
        // instance.
        val userOrderNo = intent.getStringExtra("EXTRA_KEY_USER_ORDER_NO")
        presenter.loadOrderDetail(userOrderNo)
        actionIcon.setImageResource(R.mipmap.ic_gm_action)
        actionIcon.setOnClickListener {
            NavigationHelper.openCustomerService(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_detail
    }

    override fun showOrderDetail(goodsOrder: GoodsOrder) {
        this.order = goodsOrder

        //未支付的订单，如果10分钟就视为取消
        if (order.orderStatus == "WAIT_BUYER_PAY") {
            if ((goodsOrder.nowTime - goodsOrder.createTime) / (1000) >= 600) {
                order.orderStatus = "CLOSE_BY_USER"
            }
        }

        // Only these three statuses come after shipping, so delivery info is requested just for
        // them here; onResume requests it again later.
        if (order.orderStatus == "WAIT_BUYER_CONFIRM" || order.orderStatus == "WAIT_BUYER_COMMENT"
                || order.orderStatus == "ORDER_FINISH") {
            presenter.loadDeliveryInfo(order.orderNo)
        }
        refreshOrderDetail()
    }

    /**
     * The WeChat outcome does not come back here; it arrives later as a WechatPayEvent in
     * wechatPayCallback.
     */
    override fun showPayRequest(payReq: PayReq) {
        val api = WXAPIFactory.createWXAPI(this, null)
        api.registerApp("")
        api.sendReq(payReq)
    }

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    /**
     * Moving to WAIT_SELLER_SEND_GOODS makes bindOrderInfo show the awaiting-shipment layout, with
     * only the cancel button available.
     */
    override fun onConfirmSuccess() {
        order.orderStatus = "WAIT_SELLER_SEND_GOODS"
        ToastUtil.showToast(this, "订单支付成功")
        bindOrderInfo()
    }

    // Handles the Alipay result posted by showOrderInfo
    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(message: Message) {
        when (message.what) {
            9001 -> {
                // Map built by the runnable in showOrderInfo; it always holds the "result" key
                // with one of the three values below.
                val result = (message.obj as HashMap<String, String>)["result"]
                when (result) {
                    "PAY_CANCEL" -> DialogUtil.showOperateWithButtons(this,
                            "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "", "", "") {
                    }
                    "PAY_FAILED" -> DialogUtil.showOperateWithButtons(this,
                            "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "", "", "") {
                    }
                    "PAY_SUCCESS" -> {
                        // The status is updated before rebinding so the countdown stops and the
                        // pay and cancel buttons switch to the after-payment set.
                        order.orderStatus = "WAIT_SELLER_SEND_GOODS"
                        bindOrderInfo()
                        DialogUtil.showTip(this, "订单支付成功")
                    }
                }
            }
        }
    }

    override fun onOrderDeleted(orderNo: String) {
        // DELETE_BY_USER hides the whole action bar further down in bindOrderInfo.
        order.orderStatus = "DELETE_BY_USER"
        ToastUtil.showToast(this, "删除订单成功")
        bindOrderInfo()
        AnalyticsHelper.instance.trackEventWithParam(this, "EVENT_ORDER_DETAIL_ACTION_DELETE", order.orderNo)
    }

    override fun onCancelApplied(orderNo: String) {
        // CLOSE_BY_USER makes bindOrderInfo offer delete and buy-again and show the cancel time
        // row when lastTime is set.
        order.orderStatus = "CLOSE_BY_USER"
        ToastUtil.showToast(this, "取消订单成功")
        bindOrderInfo()
        AnalyticsHelper.instance.trackEventWithParam(this, "EVENT_ORDER_DETAIL_ACTION_CANCEL", order.orderNo)
    }

    override fun showOrderInfo(orderInfo: String) {
        // payV2 blocks until the Alipay flow finishes, so it runs on a new thread, and the outcome
        // is passed to the main thread only as a message.
        val runnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(orderInfo, true)
            println("result= $result")
            Log.e("result=", JSON.toJSONString(result))
            val payResult: String
            val resultStatus = result["resultStatus"]
            // resultStatus "6001" becomes PAY_CANCEL, "9000" becomes PAY_SUCCESS, and every other
            // value, including a missing key, becomes PAY_FAILED.
            payResult = if ("6001" == resultStatus) {
                "PAY_CANCEL"
            } else if ("9000" == resultStatus) {
                "PAY_SUCCESS"
            } else {
                "PAY_FAILED"
            }
            val stringMap = HashMap<String, String>()
            stringMap["result"] = payResult
            val msg = Message()
            msg.what = 9001
            msg.obj = stringMap
            handler.sendMessage(msg)
        }
        val payThread = Thread(runnable)
        payThread.start()
    }

    private fun refreshOrderDetail() {
        // A new adapter and layout manager are built on each call, which includes the
        // countdown-end path, and then the order fields are rebound.
        val adapter = ItemAdapter<OrderItem>(R.layout.item_order_detail_goods, order.itemList, { item, data ->
            bindGoodsItem(item, data)
        })
        rv_items.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_items.adapter = adapter
        // The list gives up touch focus so it does not take focus away from the rest of the page.
        rv_items.isFocusableInTouchMode = false
        rv_items.requestFocus()
        bindOrderInfo()
    }

    private fun bindOrderInfo() {
        // Each bind first hides every action button and then turns on only the ones the current
        // status allows, so rebinding after a status change clears stale buttons.
        tv_name.text = order.receiverName
        tv_phone.text = order.receiverPhone
        tv_address.text = "${order.addressName} ${order.receiverStreet}"
        tv_tag.text = order.addressTag
        tv_scope_type.visibility = View.GONE
        iv_edit.visibility = View.GONE
        tv_order_pay.visibility = View.GONE
        tv_order_cancel.visibility = View.GONE
        tv_order_delete.visibility = View.GONE
        tv_order_check.visibility = View.GONE
        tv_order_comment.visibility = View.GONE
        tv_order_buy_again.visibility = View.GONE
        layout_action.visibility = View.VISIBLE
        // The when both sets button visibility and yields the string resource used for the status
        // text further down; unknown statuses fall to unknown_status with no pay, cancel or
        // delete.
        val orderStatusStringId = when (order.orderStatus) {
            "WAIT_BUYER_PAY" -> {
                tv_order_pay.visibility = View.VISIBLE
                tv_order_cancel.visibility = View.VISIBLE
                R.string.wait_pay
            }
            "CLOSE_BY_SYS" -> {
                tv_order_delete.visibility = View.VISIBLE
                tv_order_buy_again.visibility = View.VISIBLE
                R.string.order_cancel
            }
            "WAIT_BUYER_CONFIRM" -> {
                tv_order_check.visibility = View.GONE
                layout_action.visibility = View.GONE
                R.string.has_send
            }
            "WAIT_BUYER_COMMENT" -> {
                tv_order_comment.visibility = View.VISIBLE
                R.string.wait_comment
            }
            "DELETE_BY_USER" -> {
                R.string.order_deleted
            }
            "CLOSE_BY_USER" -> {
                tv_order_delete.visibility = View.VISIBLE
                tv_order_buy_again.visibility = View.VISIBLE
                R.string.order_cancel
            }
            "WAIT_SELLER_SEND_GOODS" -> {
                tv_order_cancel.visibility = View.VISIBLE
                R.string.wait_send
            }
            "ORDER_CLOSE" -> {
                // An empty refundNo offers buy-again with the refund text; a non-empty one offers
                // delete with the closed text.
                if (order.refundNo.isEmpty()) {
                    tv_order_delete.visibility = View.GONE
                    tv_order_buy_again.visibility = View.VISIBLE
                    R.string.order_refund
                } else {
                    tv_order_delete.visibility = View.VISIBLE
                    tv_order_buy_again.visibility = View.GONE
                    R.string.order_close
                }
            }
            "ORDER_FINISH" -> {
                tv_order_delete.visibility = View.VISIBLE
                R.string.order_done
            }
            else -> {
                tv_order_pay.visibility = View.GONE
                tv_order_cancel.visibility = View.GONE
                tv_order_delete.visibility = View.GONE
                R.string.unknown_status
            }
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Unpaid orders use the upper info block with a countdown; all other statuses stop the
        // countdown and use the lower block, except ORDER_CLOSE without a refundNo.
        if (order.orderStatus == "WAIT_BUYER_PAY") {
            layout_order_info.visibility = View.VISIBLE
            layout_count_down.visibility = View.VISIBLE

            // Remaining milliseconds are ten minutes minus the elapsed time. For example, 240,000
            // ms elapsed starts the countdown at 360,000, which is six minutes.
            time_countdown.start(10 * 60 * 1000 - (order.nowTime - order.createTime))
            time_countdown.setOnCountdownEndListener(object : CountdownView.OnCountdownEndListener {
                override fun onEnd(cv: CountdownView) {
                    // On expiry the order is marked CLOSE_BY_SYS and fully refreshed, and that
                    // rebind stops the countdown through the else branch.
                    order.orderStatus = "CLOSE_BY_SYS"
                    DialogUtil.showTip(this@OrderDetailActivity, "")
                    refreshOrderDetail()
                }
            })

            tv_order_no.text = "${order.orderNo}"
            tv_order_status.text = "${getStringById(orderStatusStringId)}"
            tv_order_create_time.text = "${sdf.format(Date(order.createTime))}"
        } else {
            time_countdown.stop()
            if (order.orderStatus == "ORDER_CLOSE" && order.refundNo.isEmpty()) {
                layout_order_info.visibility = View.VISIBLE
                tv_order_no.text = "${order.orderNo}"
                tv_order_status.text = "${getStringById(orderStatusStringId)}"
                tv_order_create_time.text = "${sdf.format(Date(order.createTime))}"
            } else {
                layout_count_down.visibility = View.GONE
                layout_order_info_down.visibility = View.VISIBLE

                tv_order_no_down.text = "${order.orderNo}"
                tv_order_create_time_down.text = "${sdf.format(Date(order.createTime))}"
                // The time rows below are only ever made visible in this method, never hidden, so
                // a rebind after an in-place status change keeps any row an earlier bind showed.
                if (order.orderStatus != "CLOSE_BY_USER" &&
                        order.orderStatus != "CLOSE_BY_SYS") {
                    tv_order_pay_time_down.visibility = View.VISIBLE
                    tv_order_pay_time_down.text = "${sdf.format(Date(order.payTime))}"
                }
                if (order.orderStatus == "WAIT_BUYER_CONFIRM" || order.orderStatus == "WAIT_BUYER_COMMENT"
                        || order.orderStatus == "ORDER_FINISH") {
                    tv_order_send_time.visibility = View.VISIBLE
                    tv_order_send_time.text = "${sdf.format(Date(order.deliverStartTime))}"
                }
                if (order.orderStatus == "CLOSE_BY_USER" ||
                        order.orderStatus == "CLOSE_BY_SYS") {
                    // A zero lastTime is treated as absent, so no cancel time is shown for it.
                    if (order.lastTime != 0L) {
                        tv_order_cancel_time.visibility = View.VISIBLE
                        tv_order_cancel_time.text = "${sdf.format(Date(order.lastTime))}"
                    }
                }
                if (order.orderStatus == "ORDER_FINISH") {
                    tv_order_close_time.visibility = View.VISIBLE
                    tv_order_close_time.text = "${sdf.format(Date(order.lastTime))}"
                }
            }
        }
        if (order.orderStatus == "WAIT_SELLER_SEND_GOODS") {
            tv_wait_send.visibility = View.VISIBLE
        }
        // Click listeners are replaced, not added, on each bind, so repeated binds do not stack
        // handlers.
        tv_order_buy_again.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val cartList: MutableList<Cart> = ArrayList()
                // Every order line becomes a cart entry with the same goods id and quantity.
                for (item in order.itemList) {
                    val cart = Cart()
                    cart.goodsId = item.goodsId
                    cart.goodsNum = item.quantity
                    cartList.add(cart)
                }
                val model = CartModel()
                model.updateCartNums(cartList, object : ModelCallback<Any> {
                    override fun onSuccess(data: Any) {
                        AnalyticsHelper.instance.trackEventWithParam(this@OrderDetailActivity, "EVENT_ORDER_DETAIL_ACTION_BUY_AGAIN", order.orderNo)
                        val intent = Intent(this@OrderDetailActivity, MainActivity::class.java)
                        // Opens the main screen with page index 3 and closes this one only after
                        // the cart update succeeds; on failure the user stays here with a toast.
                        intent.putExtra("page", 3)
                        startActivity(intent)
                        finish()
                    }

                    override fun onFailure(msg: String) {
                        ToastUtil.showToast(this@OrderDetailActivity, msg)
                    }

                })
            }

        })
        // Applied after the status switch, so it overrides the layout_action visibility set at the
        // start of the method.
        if (order.orderStatus == "DELETE_BY_USER") {
            layout_action.visibility = View.GONE
        }
        tv_order_pay.setOnClickListener({
            showPayDialog()
        })

        tv_goods_total.text = ToastUtil.formatPrice(order.totalFee)
        tv_discount_price.text = " - ${ToastUtil.formatPrice(order.discountFee)}"
        tv_fee.text = ToastUtil.formatPrice(order.postFee)
        tv_pay_real.text = ToastUtil.formatPrice(order.payment)
        val sdf1 = SimpleDateFormat("", Locale.getDefault())
        if (order.deliverType == "TOMORROW_DELIVER") {
            tv_time_hope.text = sdf1.format(Date(order.expectDeliverTime)) + ""
        } else {
            tv_time_hope.text = sdf1.format(Date(order.expectDeliverTime)) + ""
        }
        // Cancel and delete share one confirmation dialog, and pendingAction tells showTipDialog
        // which of the two was tapped.
        tv_order_cancel.setOnClickListener { _ ->
            pendingAction = 1
            showTipDialog()
        }
        tv_order_delete.setOnClickListener { _ ->
            pendingAction = 2
            showTipDialog()
        }
        tv_order_comment.setOnClickListener {
            val intent = Intent(this, CommitCommentActivity::class.java)
            // The comment screen's result comes back under request code 1001 in onActivityResult.
            intent.putExtra("KEY_GOODS", order)
            startActivityForResult(intent, 1001)
        }
        // This runs after the status switch, so red-packet and gift-code orders never show cancel,
        // even while unpaid or awaiting shipment.
        if (order.orderType == "RED_PACKET" || order.orderType == "GIFT_CODE") {
            tv_order_cancel.visibility = View.GONE
        }
    }

    private fun showTipDialog() {
        DialogUtil.showOperate(this,
                "取消/删除 订单操作不可逆,是否确定?", "") {
            // The callback flag is true only when the user confirms; otherwise nothing happens.
            if (it) {
                when (pendingAction) {
                    1 -> {
                        // Only unpaid orders are cancelled directly; paid ones go through the
                        // refund screen, and its result returns under code 1002.
                        if (order.orderStatus == "WAIT_BUYER_PAY") {
                            presenter.cancelOrder(order.orderNo)
                        } else {
                            val intent = Intent(this, ApplyRefundActivity::class.java)
                            intent.putExtra("KEY_ORDER", order)
                            startActivityForResult(intent, 1002)
                        }
                    }
                    2 -> {
                        presenter.deleteOrder(order.orderNo)
                    }
                }
            }
        }
    }

    private fun showPayDialog() {
        if (payDialog != null) {
            payDialog?.show()
        } else {
            var payLayout = ViewHolder(R.layout.dialog_order_pay_select)
            // setCancelable(false) means the dialog closes only through iv_close or a successful
            // method choice on tv_to_pay.
            payDialog = DialogPlus
                    .newDialog(this)
                    .setContentHolder(payLayout)
                    .setCancelable(false)
                    .setContentBackgroundResource(android.R.color.transparent)
                    .setGravity(Gravity.BOTTOM)
                    .create()

            payLayout.inflatedView.findViewById<View>(R.id.iv_close)
                    .setOnClickListener { _ ->
                        payDialog?.dismiss()
                    }
            payLayout.inflatedView.findViewById<View>(R.id.iv_alipay)
                    .setOnClickListener { _ ->
                        payMethod = OrderListActivity.TYPE_ALI_PAY
                        refreshPayIcons()
                    }
            payLayout.inflatedView.findViewById<View>(R.id.iv_wechat)
                    .setOnClickListener { _ ->
                        payMethod = OrderListActivity.TYPE_WECHAT_PAY
                        refreshPayIcons()
                    }
            payLayout.inflatedView.findViewById<View>(R.id.iv_balance)
                    .setOnClickListener { _ ->
                        payMethod = OrderListActivity.TYPE_BALANCE
                        refreshPayIcons()
                    }
            payLayout.inflatedView.findViewById<View>(R.id.tv_to_pay)
                    .setOnClickListener { _ ->
                        when (payMethod) {
                            OrderListActivity.TYPE_ALI_PAY -> {
                                presenter.loadOrderInfo(order.orderNo)
                                payDialog?.dismiss()
                            }
                            OrderListActivity.TYPE_WECHAT_PAY -> {
                                presenter.requestPay(order.orderNo)
                                payDialog?.dismiss()
                            }
                            OrderListActivity.TYPE_BALANCE -> {
                                presenter.payWithBalance(order.orderNo)
                                payDialog?.dismiss()
                            }
                            else -> {
                                ToastUtil.showToast(this, "请选择支付方式")
                            }
                        }
                    }

            val tvPayment = payLayout.inflatedView.findViewById<View>(R.id.tv_payment) as TextView
            tvPayment.text = ToastUtil.formatPrice(order.payment)

            val tvPayBalance = payDialog?.holderView?.findViewById<View>(R.id.tv_pay_balance) as AppCompatCheckedTextView
            val ivPayBalance = payDialog?.holderView?.findViewById<View>(R.id.iv_balance) as ImageView
            // The check runs only when the dialog is first built. For example, a payment of 50
            // against a balance of 30 hides the balance option and preselects WeChat.
            if (order.payment.toInt() > SessionManager.get().userRelatedInfo.balance.toInt()) {
                payMethod = OrderListActivity.TYPE_WECHAT_PAY
                refreshPayIcons()
                ivPayBalance.visibility = View.GONE
                tvPayBalance.visibility = View.GONE
            } else {
                ivPayBalance.visibility = View.VISIBLE
                tvPayBalance.visibility = View.VISIBLE
                tvPayBalance.text = "" + ToastUtil.formatPrice(SessionManager.getInstance().userRelatedInfo.balance) + ")"
            }
            // Called again so the icons match payMethod in the branch where balance stays
            // available.
            refreshPayIcons()
            payDialog?.show()
        }
    }

    private fun refreshPayIcons() {
        // payDialog must already be assigned, since a null holder view would fail these casts;
        // every caller runs after creation.
        val ivAlipay = payDialog?.holderView?.findViewById<View>(R.id.iv_alipay) as ImageView
        val ivWechat = payDialog?.holderView?.findViewById<View>(R.id.iv_wechat) as ImageView
        val ivBalance = payDialog?.holderView?.findViewById<View>(R.id.iv_balance) as ImageView

        // Exactly one icon shows as selected when payMethod equals one of the three types;
        // otherwise all three show unselected.
        ivBalance.setImageResource(if (payMethod == OrderListActivity.TYPE_BALANCE) R.mipmap.ic_selected else R.mipmap.ic_unselected)
        ivAlipay.setImageResource(if (payMethod == OrderListActivity.TYPE_ALI_PAY) R.mipmap.ic_selected else R.mipmap.ic_unselected)
        ivWechat.setImageResource(if (payMethod == OrderListActivity.TYPE_WECHAT_PAY) R.mipmap.ic_selected else R.mipmap.ic_unselected)
    }

    private fun bindGoodsItem(view: View, item: OrderItem) {
        ImageLoadUtils.loadImageOrPlaceholder(item.goodsPic, view.findViewById(R.id.iv_pic), this)
        view.findViewById<TextView>(R.id.tv_name).text = item.goodsName
        view.findViewById<TextView>(R.id.tv_num).text = item.quantity.toString() + ""
        view.findViewById<TextView>(R.id.tv_price).text = ToastUtil.formatPrice(item.currentPrice)
        // Tapping a goods row opens that product's detail page by goodsId.
        view.findViewById<RelativeLayout>(R.id.root)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(this@OrderDetailActivity, GoodsDetailActivity::class.java)
                        intent.putExtra("goodsId", item.goodsId)
                        startActivity(intent)
                    }
                })
    }

    override fun showDeliveryInfo(info: DeliveryInfo) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // The order's coordinates are copied into the delivery info as its target; the same lat
        // and lng are also passed to the logistics screen.
        layout_delivery.visibility = View.VISIBLE
        deliveryInfo = info
        deliveryInfo?.targetLat = order.lat
        deliveryInfo?.targetLng = order.lng
        // WAIT_BUYER_CONFIRM shows the distance still to go, and other statuses show the delivered
        // text with deliverFinishTime.
        if (order.orderStatus == "WAIT_BUYER_CONFIRM") {
            tv_distance.text = "包裹配送中,距离目的地: ${LocationUtils.formatDistance(info.distance.toDouble().toInt())}" + ""
        } else {
            tv_distance.text = "包裹已送达,期待再次为您服务\n" + "${sdf.format(Date(order.deliverFinishTime))}  "
        }
        tv_delivery_man.text = "" + deliveryInfo?.employeeName + ' ' + deliveryInfo?.employeePhone
        tv_delivery_man.setOnClickListener(CallPhoneListener(this))
        tv_distance.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The logistics map opens only while the package is still in transit.
                if (order.orderStatus == "WAIT_BUYER_CONFIRM") {
                    val intent = Intent(this@OrderDetailActivity, LogisticsActivity::class.java)
                    intent.putExtra("EXTRA_KEY_ORDER_NO", order.orderNo)
                    intent.putExtra("EXTRA_KEY_LAT", order.lat)
                    intent.putExtra("EXTRA_KEY_LNG", order.lng)
                    startActivity(intent)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The first resume happens before the order has loaded, and the empty-orderNo check skips
        // it; later resumes reload delivery info whatever the status.
        if (order.orderNo.isNotEmpty()) {
            presenter.loadDeliveryInfo(order.orderNo)
        }
    }

    /**
     * A nested class that keeps a reference to the activity and reads its deliveryInfo when
     * clicked, not when it is built.
     */
    private class CallPhoneListener(private var activity: OrderDetailActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            DialogUtil.showOperateWithButtons(activity,
                    "" + activity.deliveryInfo?.employeePhone, "", "", "") {
                if (it) {
                    // When ToastUtil.checkPermission returns true, it requests CALL_PHONE under
                    // code 1001 and dialing waits for onRequestPermissionsResult; otherwise it
                    // dials at once.
                    if (ToastUtil.checkPermission(activity, Manifest.permission.CALL_PHONE)) {
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), 1001)
                    } else {
                        activity.dialEmployee()
                    }
                }
            }

        }
    }

    @SuppressLint("MissingPermission")
    private fun dialEmployee() {
        AnalyticsHelper.instance.trackEventWithParam(this, "EVENT_ORDER_DETAIL_CALL_PHONE", order.orderNo)
        // ACTION_CALL places the call directly instead of opening the dialer, which is why the
        // CALL_PHONE permission flow comes before it.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${deliveryInfo?.employeePhone}")))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1001 -> {
                // An empty result array, as when the request is interrupted, dials nothing;
                // otherwise it dials only when no entry was denied.
                if (grantResults.isNotEmpty()) {
                    // Only whether this list is empty matters; the values stored in it are never
                    // read.
                    val denied = ArrayList<Int>()
                    for (i in grantResults.indices) {
                        val grantResult = grantResults[i]
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            denied.add(grantResult)
                        }
                    }
                    if (denied.isEmpty()) {
                        dialEmployee()
                    }
                }
            }
        }

    }

    /**
     * EventBus delivers each posted WechatPayEvent here while this instance is registered.
     */
    @Subscribe
    fun wechatPayCallback(event: WechatPayEvent) {
        // Code -3 shows the no_wechat message and 0 shows the success tip; any other code shows
        // the continue-paying dialog. Unlike the Alipay path, none of these changes
        // order.orderStatus or rebinds the views.
        when (event.responseCode) {
            -3 -> ToastUtil.showToast(this, resources.getString(R.string.no_wechat))
            0 -> DialogUtil.showTip(this, "订单支付成功")
            else -> {
                DialogUtil.showOperateWithButtons(this,
                        "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "", "", "") {

                }
            }
        }
    }

    companion object
}
