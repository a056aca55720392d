/*
 * Shows the user's orders in one list with five tabs (all, then four order states) and lets them
 * pay, cancel, delete or comment on each order. One adapter serves every tab and every search:
 * OrderListPresenter loads data and answers through the showOrders, showStatusOrders and
 * showSearchResults callbacks, and each callback puts rows in the adapter only if its tab is still
 * current. The all-orders tab collects pages in orders, while each status tab keeps its own list
 * and fetches it again when shown. The pay, cancel and delete actions store the chosen order in
 * shared fields before a dialog opens, and the dialog callbacks read those fields later. Alipay
 * results come back from a worker thread through the handler, and WeChat results come back as an
 * EventBus event.
 */
package com.solleza.fresh.mall.order.ui.activity

import android.content.Intent
import android.os.Message
import android.support.design.widget.TabLayout
import android.support.v7.widget.AppCompatCheckedTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.arlib.floatingsearchview.FloatingSearchView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.order.view.OrderListPresenter
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_order_list.*
import org.greenrobot.eventbus.Subscribe
import java.util.ArrayList
import java.util.HashMap

class OrderListActivity : BaseActivity(), FloatingSearchView.OnClearSearchActionListener, FloatingSearchView.OnQueryChangeListener, MessageHandlerView, OrderListPresenter.OrderListView {
    /**
     * The presenter receives this activity as its view, and every result reaches the list through
     * the OrderListView callbacks below.
     */
    val presenter = OrderListPresenter(this)

    /**
     * Cached list for the wait-pay tab. showStatusOrders replaces it whole, onCancelApplied
     * changes its entries in place, and onOrderDeleted swaps it for a filtered copy.
     */
    private var waitPayOrders: List<GoodsOrder> = ArrayList()
    // 待发货
    private var waitSendOrders: List<GoodsOrder> = ArrayList()
    // 已发货
    private var waitConfirmOrders: List<GoodsOrder> = ArrayList()
    // 待评价
    private var waitCommentOrders: List<GoodsOrder> = ArrayList()
    /**
     * Set false in onResume and true in onStop. wechatPayCallback reacts only while this is false,
     * so a payment result is shown only while the screen is visible.
     */
    private var isPaused: Boolean = false

    override fun getTitleText(): String = getString(R.string.my_order)

    override fun getLayoutId(): Int = R.layout.activity_order_list

    override fun initData() {
        // Tab indexes run from 0 (all orders) to 4 (wait comment). With no extra the default is 0,
        // so the all-orders tab is selected.
        currentTab = intent.getIntExtra("KEY_ORDER_STATUS", 0)
        tabLayout.addTab(tabLayout.newTab().setText("全部"), currentTab == 0)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.wait_pay), currentTab == 1)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.wait_send), currentTab == 2)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.has_send), currentTab == 3)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.wait_comment), currentTab == 4)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tapping the tab that is already current does nothing. Otherwise the new tab's
                // data is requested, then currentTab moves, and later callbacks use currentTab to
                // decide whether to display.
                if (currentTab != tab.position) {
                    showTabOrders(tab.position)
                    currentTab = tab.position
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // Only a status tab is fetched here. The all-orders tab gets its data when showTabOrders
        // runs for tab 0, as it does in onResume.
        if (currentTab != 0)
            showTabOrders(currentTab)

        floating_search_view.setOnQueryChangeListener(this)
        floating_search_view.setOnClearSearchActionListener(this)

        actionImageView.setImageResource(R.mipmap.ic_gm_action)
        actionImageView.setOnClickListener { NavigationHelper.openCustomerService(this) }
    }

    private var currentTab: Int = 0
    private var allAdapter: ItemAdapter<GoodsOrder>? = null
    /**
     * Called lazily by the first showOrders or showStatusOrders callback. It builds the single
     * adapter that every tab and search result shares, and setItems swaps its rows.
     */
    private fun initRecyclerView() {
        allAdapter = ItemAdapter(R.layout.item_order, ArrayList(), { view, item -> bindOrderItem(view, item) }, null)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = allAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // reached the bottom of the list
                if (!recyclerView.canScrollVertically(1))
                    loadMore()

            }
        })

    }

    /**
     * Pages of the all-orders tab, in arrival order. Its size is the offset for the next page, and
     * search results never touch it, so clearing a search can show it again.
     */
    private var orders: ArrayList<GoodsOrder> = ArrayList()
    private var isSearching: Boolean = false
    /**
     * Set while a page request is in flight. Both showOrders and onResult clear it.
     */
    private var isLoadingPage: Boolean = false

    fun loadMore() {
        // Only the all-orders list pages. Status tabs and searches load their whole list at once.
        // The offset is the count already held in orders, and one page is asked for at a time.
        if (currentTab == 0 && !isSearching && !isLoadingPage) {
            isLoadingPage = true
            // For example, with 20 orders already held, the next request asks for the page at
            // offset 20.
            presenter.loadOrderPage(orders.size)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.order_gm, menu)
        return true
    }

    override fun onDestroy() {
        AnalyticsHelper.getInstance()
                .trackEventWithDuration(this, "EVENT_USER_BROWSE_ORDER_LIST", durationSeconds)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Runs on every resume so that changes made in the detail or comment screens show up. For
        // tab 0 with orders already held, the held list is shown again without a fetch.
        showTabOrders(currentTab)
    }

    override fun onStop() {
        super.onStop()
        isPaused = true
    }

    override fun onClearSearchClicked() {
        // The whole tab is shown again, which puts back what the search results replaced.
        refreshTab(currentTab)
    }

    /**
     * Binds one order row. itemList must hold at least one entry, because index 0 is read without
     * a check. Rows are recycled, so every view whose visibility depends on the order is reset
     * first and then set for this order.
     */
    private fun bindOrderItem(view: View, item: GoodsOrder) {
        view.findViewById<TextView>(R.id.tv_order_no).text = item.orderNo
        ImageLoadUtils.loadImageOrPlaceholder(item.itemList[0].goodsPic, view.findViewById<ImageView>(R.id.iv_pic_item_1), this)
        view.findViewById<ImageView>(R.id.iv_pic_item_2).visibility = View.GONE
        view.findViewById<ImageView>(R.id.iv_pic_item_3).visibility = View.GONE
        // Up to three product pictures are shown. For example, an order with two items shows
        // pictures 1 and 2 and keeps picture 3 hidden.
        if (item.itemList.size >= 2) {
            view.findViewById<ImageView>(R.id.iv_pic_item_2).visibility = View.VISIBLE
            ImageLoadUtils.loadImageOrPlaceholder(item.itemList[1].goodsPic, view.findViewById<ImageView>(R.id.iv_pic_item_2), this)
        }
        if (item.itemList.size >= 3) {
            view.findViewById<ImageView>(R.id.iv_pic_item_3).visibility = View.VISIBLE
            ImageLoadUtils.loadImageOrPlaceholder(item.itemList[2].goodsPic, view.findViewById<ImageView>(R.id.iv_pic_item_3), this)
        }

        // Counts units, not product lines. For example, quantities 2 and 3 on two lines give 5.
        var items: Int = 0
        for (e in item.itemList) {
            items = items + e.quantity
        }
        view.findViewById<TextView>(R.id.tv_item_number).text = "共 $items 件商品"
        view.findViewById<TextView>(R.id.tv_total_pay).text = ToastUtil.formatPrice(item.payment)

        // All four action buttons are hidden first, and the status branch below turns on only the
        // ones that status allows.
        view.findViewById<TextView>(R.id.tv_order_pay).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_order_cancel).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_order_comment).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_order_comment).setOnClickListener {
            val commentIntent: Intent = Intent(this, CommitCommentActivity::class.java);
            commentIntent.putExtra("KEY_GOODS", item)
            startActivity(commentIntent)
            AnalyticsHelper.getInstance().trackEventWithParam(this, "EVENT_ORDER_TO_COMMENT", item.orderNo)
        }
        // Picks the status label and the buttons for that status: pay and cancel for wait-pay,
        // comment for wait-comment, and delete for finished or closed orders.
        val statusRes: Int = when (item.orderStatus) {
            "WAIT_BUYER_PAY" -> {
                view.findViewById<TextView>(R.id.tv_order_pay).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.tv_order_cancel).visibility = View.VISIBLE
                R.string.wait_pay
            }
            "WAIT_SELLER_SEND_GOODS" -> {
                view.findViewById<TextView>(R.id.tv_order_cancel).visibility = View.GONE
                R.string.wait_send
            }
            "WAIT_BUYER_CONFIRM" -> R.string.has_send
            "WAIT_BUYER_COMMENT" -> {
                view.findViewById<TextView>(R.id.tv_order_comment).visibility = View.VISIBLE
                R.string.wait_comment
            }
            "ORDER_FINISH" -> {
                view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.VISIBLE
                R.string.order_done
            }
            "CLOSE_BY_SYS" -> {
                view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.VISIBLE
                R.string.order_cancel
            }
            "CLOSE_BY_USER" -> {
                view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.VISIBLE
                R.string.order_cancel
            }
            "ORDER_CLOSE" -> {
                // An empty refundNo hides delete and uses the order_refund label. Any other value
                // shows delete and uses order_close.
                if (item.refundNo.isEmpty()) {
                    view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.VISIBLE
                }
                if (item.refundNo.isEmpty())
                    R.string.order_refund
                else
                    R.string.order_close
            }
            else -> {
                view.findViewById<TextView>(R.id.tv_order_pay).visibility = View.GONE
                view.findViewById<TextView>(R.id.tv_order_cancel).visibility = View.GONE
                view.findViewById<TextView>(R.id.tv_order_delete).visibility = View.GONE
                R.string.unknown_status
            }
        }
        view.findViewById<TextView>(R.id.tv_order_status).setText(statusRes)
        view.findViewById<TextView>(R.id.tv_order_cancel).setOnClickListener {
            // The confirm dialog callback reads selectedOrderNo and pendingAction later. 1 means
            // cancelOrder and 2 means deleteOrder.
            selectedOrder = item
            selectedOrderNo = item.orderNo
            pendingAction = 1
            showConfirmDialog()
        }
        view.findViewById<TextView>(R.id.tv_order_delete).setOnClickListener {
            selectedOrder = item
            selectedOrderNo = item.orderNo
            pendingAction = 2
            showConfirmDialog()
        }
        view.findViewById<TextView>(R.id.tv_order_pay).setOnClickListener {
            selectedOrder = item
            // selectedOrder must be set before the dialog opens, because the dialog's pay button
            // reads it rather than the parameter.
            showPayDialog(selectedOrder)
        }
        view.findViewById<LinearLayout>(R.id.layout_items).setOnClickListener { v ->
            var intent: Intent = Intent(this, OrderDetailActivity::class.java)
            intent.putExtra("EXTRA_KEY_USER_ORDER_NO", item.orderNo)
            startActivity(intent)

        }

        // Checked after the status branch, so for these order types cancel stays hidden even on a
        // wait-pay order.
        if ("RED_PACKET" == item.orderType || "GIFT_CODE" == item.orderType) {
            view.findViewById<TextView>(R.id.tv_order_cancel).visibility = View.GONE
        }
    }

    /**
     * A new dialog is built on each showPayDialog. updatePayIcons looks up its views, so it only
     * works while this is set.
     */
    private var payDialog: DialogPlus? = null
    /**
     * A field, so the method picked last time is still selected the next time the dialog opens,
     * unless the balance check below overrides it.
     */
    private var payType: Int = TYPE_BALANCE

    private fun showPayDialog(order: GoodsOrder) {
        var dialogLayout = ViewHolder(R.layout.dialog_order_pay_select);
        // setCancelable(false) stops outside taps from closing the dialog. It closes through
        // iv_close or after the pay button starts a method.
        payDialog = DialogPlus.newDialog(this).setContentHolder(dialogLayout).setCancelable(false).setContentBackgroundResource(android.R.color.transparent).setGravity(Gravity.BOTTOM).create();

        dialogLayout.inflatedView.findViewById<View>(R.id.iv_close).setOnClickListener { v ->
            payDialog?.dismiss();
        }

        dialogLayout.inflatedView.findViewById<View>(R.id.iv_alipay).setOnClickListener { v ->
            payType = TYPE_ALI_PAY
            updatePayIcons()
        }

        dialogLayout.inflatedView.findViewById<View>(R.id.iv_wechat).setOnClickListener { v ->
            payType = TYPE_WECHAT_PAY
            updatePayIcons()
        }

        dialogLayout.inflatedView.findViewById<View>(R.id.iv_balance).setOnClickListener { v ->
            payType = TYPE_BALANCE
            updatePayIcons()
        }

        dialogLayout.inflatedView.findViewById<View>(R.id.tv_to_pay).setOnClickListener { v ->
            when (payType) {
                TYPE_WECHAT_PAY -> {
                    presenter.requestPay(selectedOrder.orderNo)
                    payDialog?.dismiss();
                }

                TYPE_ALI_PAY -> {
                    presenter.loadOrderInfo(selectedOrder.orderNo)
                    payDialog?.dismiss();
                }
                TYPE_BALANCE -> {
                    presenter.payWithBalance(selectedOrder.orderNo)
                    payDialog?.dismiss();
                }
                else -> {
                    ToastUtil.showToast(this@OrderListActivity, "请选择支付方式");
                }
            }

        }
        dialogLayout.inflatedView.findViewById<View>(R.id.tv_payment).let { (it as TextView).setText(ToastUtil.formatPrice(order.payment)) };

        // These views are found through holderView rather than dialogLayout. The cast to a
        // non-null type means this runs only after payDialog has been created above.
        val tv_pay_balance = payDialog?.holderView?.findViewById<View>(R.id.tv_pay_balance) as AppCompatCheckedTextView
        val iv_balance = payDialog?.holderView?.findViewById<View>(R.id.iv_balance) as ImageView
        // not enough balance: fall back to WeChat and hide the balance option
        if (order.payment.toInt() > SessionManager.getInstance().userRelatedInfo.balance.toInt()) {
            payType = TYPE_WECHAT_PAY
            updatePayIcons()
            iv_balance.visibility = View.GONE
            tv_pay_balance.visibility = View.GONE
        } else {
            iv_balance.visibility = View.VISIBLE
            tv_pay_balance.visibility = View.VISIBLE
            tv_pay_balance.setText("余额支付(余额 ${ToastUtil.formatPrice(SessionManager.peekInstance().userRelatedInfo.balance)})")
        }
        // Refreshes the icons in both branches, so the selection matches payType even when the
        // fallback did not run.
        updatePayIcons()
        payDialog?.show();
    }


    /**
     * Tab 0 fetches the first page only when nothing is held yet, and otherwise shows the held
     * pages again. Status tabs 1 to 4 always fetch again, passing the status string that
     * bindOrderItem also matches.
     */
    private fun showTabOrders(tab: Int) {

        when (tab) {
            0 -> {
                if (orders.isEmpty()) presenter.loadOrderPage(orders.size)
                else {
                    allAdapter?.setItems(orders);
                }
                // This reflects the adapter as it is right now. The data callbacks repeat the same
                // check once results arrive.
                if (allAdapter?.itemCount == 0) {
                    tv_empty.visibility = View.VISIBLE
                } else {
                    tv_empty.visibility = View.GONE
                }
            }
            1 -> presenter.loadOrdersByStatus("WAIT_BUYER_PAY")
            2 -> presenter.loadOrdersByStatus("WAIT_SELLER_SEND_GOODS")
            3 -> presenter.loadOrdersByStatus("WAIT_BUYER_CONFIRM")
            4 -> presenter.loadOrdersByStatus("WAIT_BUYER_COMMENT")
        }
    }


    /**
     * Shows the tab and then also updates the empty view, which showTabOrders does only for tab 0.
     */
    private fun refreshTab(tabIndex: Int) {
        showTabOrders(tabIndex)
        if (allAdapter?.itemCount == 0) {
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
        }
    }

    @Subscribe
    fun wechatPayCallback(event: WechatPayEvent) {
        if (!isPaused) {
            when (event.responseCode) {
                // payment succeeded
                0 -> {
                    AnalyticsHelper.getInstance().trackPurchase(this, selectedOrder.payment, "支付宝")
                    DialogUtil.showTip(this@OrderListActivity, "订单支付成功")
                }
                -3 -> ToastUtil.showToast(this@OrderListActivity, getResources().getString(R.string.no_wechat))
                else -> {
                    DialogUtil.showOperateWithButtons(this@OrderListActivity, "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "支付失败", "知道了", "") { }
                }
            }
        }
    }

    override fun showOrders(orders: List<GoodsOrder>) {
        // Cleared first, so the next scroll to the bottom can ask for another page. An empty page
        // leaves orders as it was.
        isLoadingPage = false
        if (orders.isNotEmpty()) {
            this.orders.addAll(orders);
        }
        // The first result builds the list. The page is shown only if the all-orders tab is
        // current.
        if (allAdapter == null) {
            initRecyclerView()
            if (currentTab == 0)
                allAdapter?.setItems(this.orders)
        } else if (currentTab == 0 && !isSearching) {
            // A page that arrives after a tab switch or a search is kept but not shown.
            allAdapter?.setItems(this.orders)
        }
        if (allAdapter?.itemCount == 0) {
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
        }
    }

    /**
     * Stores the list under its status and displays it only when its tab is current. A late reply
     * for a tab the user has left updates that tab's cache but not the screen.
     */
    override fun showStatusOrders(status: String, orders: List<GoodsOrder>) {
        if (allAdapter == null) {
            initRecyclerView()
        }
        when (status) {
            "WAIT_BUYER_PAY" -> {
                // 待付款订单
                waitPayOrders = orders;
                if (currentTab == 1)
                    allAdapter?.setItems(waitPayOrders)
            }
            "WAIT_SELLER_SEND_GOODS" -> {
                // 待发货订单
                waitSendOrders = orders;
                if (currentTab == 2)
                    allAdapter?.setItems(waitSendOrders)
            }
            "WAIT_BUYER_CONFIRM" -> {
                // 已发货订单
                waitConfirmOrders = orders;
                if (currentTab == 3)
                    allAdapter?.setItems(waitConfirmOrders)
            }
            "WAIT_BUYER_COMMENT" -> {
                // 待评价订单
                waitCommentOrders = orders;
                if (currentTab == 4)
                    allAdapter?.setItems(waitCommentOrders)
            }
        }
        if (allAdapter?.itemCount == 0) {
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
        }
    }


    /**
     * Carries Alipay results from the payment thread back to handleMessage.
     */
    private var handler: ActivityHandler<OrderListActivity> = ActivityHandler(this)
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            // Alipay result posted from the payment thread
            9001 -> {
                var result: HashMap<String, String> = (msg.obj as HashMap<String, String>)
                when (result["result"]) {
                    "PAY_SUCCESS" -> {// 支付成功
                        AnalyticsHelper.getInstance().trackPurchase(this, selectedOrder.payment, "支付宝")
                        DialogUtil.showTip(this@OrderListActivity, "订单支付成功")
                        // After a successful payment the wait-pay orders are fetched again.
                        // showStatusOrders displays them only if tab 1 is current.
                        showTabOrders(1)
                    }
                    "PAY_CANCEL" -> {//支付被取消
                        DialogUtil.showOperateWithButtons(this@OrderListActivity, "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "付款取消", "知道了", "") { }
                    }
                    "PAY_FAILED" -> {//支付失败
                        DialogUtil.showOperateWithButtons(this@OrderListActivity, "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "支付失败", "知道了", "") { }
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * An empty key ends the search and shows the current tab again. Otherwise the search is
     * limited to the status of the current tab, and an empty status is sent for tab 0.
     */
    override fun onSearchTextChanged(query: String?, key: String) {
        if (ToastUtil.isEmpty(key)) {
            isSearching = false
            refreshTab(currentTab)
        } else {
            isSearching = true
            val status: String = when (currentTab) {
                0 -> ""
                1 -> "WAIT_BUYER_PAY"
                2 -> "WAIT_SELLER_SEND_GOODS"
                3 -> "WAIT_BUYER_CONFIRM"
                4 -> "WAIT_BUYER_COMMENT"
                else -> ""
            }
            presenter.searchOrders(status, key)
        }
    }

    override fun showSearchResults(orders: List<GoodsOrder>) {
        // Only the adapter changes. orders and the status caches stay untouched, so ending the
        // search can restore them.
        allAdapter?.setItems(orders)
        if (allAdapter?.itemCount == 0) {
            tv_empty.visibility = View.VISIBLE
        } else {
            tv_empty.visibility = View.GONE
        }
    }

    override fun onResult(msg: String) {
        // Also clears the paging flag, so a failed page load does not stop later paging.
        isLoadingPage = false
        ToastUtil.showToast(this, msg);
    }

    override fun showPayRequest(payReq: PayReq) {
        // Hands the presenter's PayReq to the WeChat SDK. The outcome comes back later through
        // wechatPayCallback.
        var msgApi: IWXAPI = WXAPIFactory.createWXAPI(this, null)
        msgApi.registerApp("YOUR_WECHAT_APP_ID")
        msgApi.sendReq(payReq)
    }

    /**
     * Marks the order as user-closed in place in both lists that can hold it, then shows the
     * selected tab again. On tab 0 the held list is shown again and its rows rebind with the
     * delete button.
     */
    override fun onCancelApplied(orderNo: String) {
        for (order in orders) {
            if (order.orderNo == orderNo) order.orderStatus = "CLOSE_BY_USER"
        }
        for (order in waitPayOrders) {
            if (order.orderNo == orderNo) order.orderStatus = "CLOSE_BY_USER"
        }
        refreshTab(tabLayout.selectedTabPosition)
        DialogUtil.showTip(this@OrderListActivity, "订单取消成功")
    }

    override fun onOrderDeleted(orderNo: String) {
        ToastUtil.showToast(this@OrderListActivity, R.string.delete_order_success)
        // filter returns new lists, so the removed order disappears from the held page list and
        // three of the status caches before the tab is shown again.
        orders = orders.filter { e -> e.orderNo != orderNo } as ArrayList<GoodsOrder>
        waitPayOrders = waitPayOrders.filter { e -> e.orderNo != orderNo }
        waitCommentOrders = waitCommentOrders.filter { e -> e.orderNo != orderNo }
        waitConfirmOrders = waitConfirmOrders.filter { e -> e.orderNo != orderNo }
        refreshTab(tabLayout.selectedTabPosition)
    }

    override fun onConfirmSuccess() {
        // Shows the payment success tip and fetches the wait-pay tab again.
        DialogUtil.showTip(this@OrderListActivity, "订单支付成功")
        showTabOrders(1)
    }

    /**
     * payV2 blocks, so it runs on a new thread. Its result is reduced to one of three strings and
     * posted to the handler, so the dialogs are shown only from handleMessage.
     */
    override fun showOrderInfo(orderInfo: String) {
        val alipayRunnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(orderInfo, true)
            println("result= $result")
            Log.e("result=", JSON.toJSONString(result))
            var resultStatus = "PAY_FAILED"
            // "6001" becomes PAY_CANCEL, "9000" becomes PAY_SUCCESS, and anything else, including
            // a missing key, stays PAY_FAILED.
            if ("6001" == result["resultStatus"]) {
                resultStatus = "PAY_CANCEL"
            } else if ("9000" == result["resultStatus"]) {
                resultStatus = "PAY_SUCCESS"
            }
            val map: Map<String, String> = HashMap()
            (map as HashMap<String, String>)["result"] = resultStatus
            val msg = Message()
            msg.what = 9001
            msg.obj = map
            handler.sendMessage(msg)

        }
        Thread(alipayRunnable).start();
    }


    /**
     * Shows exactly one selected icon, the one matching payType. The non-null casts require
     * payDialog to exist, so this may only run after showPayDialog.
     */
    private fun updatePayIcons() {
        val iv_balance = payDialog?.holderView?.findViewById<View>(R.id.iv_balance) as ImageView
        val iv_alipay = payDialog?.holderView?.findViewById<View>(R.id.iv_alipay) as ImageView
        val iv_wechat = payDialog?.holderView?.findViewById<View>(R.id.iv_wechat) as ImageView

        iv_balance.setImageResource(if (payType == TYPE_BALANCE) R.mipmap.ic_selected else R.mipmap.ic_unselected);
        iv_alipay.setImageResource(if (payType == TYPE_ALI_PAY) R.mipmap.ic_selected else R.mipmap.ic_unselected);
        iv_wechat.setImageResource(if (payType == TYPE_WECHAT_PAY) R.mipmap.ic_selected else R.mipmap.ic_unselected);
    }

    /**
     * State shared between a row's click and the dialog callbacks. Every action click overwrites
     * it before its dialog opens.
     */
    private var selectedOrder: GoodsOrder = GoodsOrder()
    private var selectedOrderNo: String = ""
    /**
     * -1 means no action. showConfirmDialog ignores any value other than 1 or 2.
     */
    private var pendingAction: Int = -1
    private fun showConfirmDialog() {
        // The presenter is called only if the user confirms, using the order number stored when
        // the row was tapped.
        DialogUtil.showOperate(this, "取消/删除 订单操作不可逆,是否确定?", "提示") { isOk ->
            if (isOk) {
                when (pendingAction) {
                    1 -> presenter.cancelOrder(selectedOrderNo)
                    2 -> presenter.deleteOrder(selectedOrderNo)
                }
            }
        }
    }


    companion object {
        /**
         * TYPE_BALANCE is also the starting payType, so balance is preselected the first time the
         * dialog opens.
         */
        const val TYPE_BALANCE = 3
        const val TYPE_ALI_PAY = 1
        const val TYPE_WECHAT_PAY = 2
    }
}
