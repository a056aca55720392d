/*
 * Runs the order confirmation screen. It reads the cart lines and an optional gift number from the
 * launching intent, loads the user's addresses through OrderPresenter and picks a default, then
 * asks the presenter to check the order so that prices, coupons, delivery slots and pay options
 * can be shown. The activity implements OrderPresenter.OrderView, so each presenter request comes
 * back through a view callback such as onAddressesLoaded, onOrderChecked or onStockChecked. Those
 * callbacks update shared fields like deliveryAddress, orderCheckInfo, payWay and hopeTime, which
 * commitOrder later reads. After the order is created, the chosen pay way starts Alipay, WeChat or
 * balance payment, and each outcome ends in a dialog that closes the screen. A non-empty gift
 * number hides the coupon and pay choices and ends right after the order is created, without a
 * payment step.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.orhanobut.hawk.Hawk
import com.solleza.common.handler.ActivityHandler
import com.solleza.common.handler.MessageHandlerView
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.address.ui.activity.AddressActivity
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.CreateOrderSuccess
import com.solleza.fresh.mall.event.WechatPayEvent
import com.solleza.fresh.mall.goods.presenter.OrderPresenter
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import com.solleza.fresh.mall.member.ui.activity.BalanceActivity
import com.solleza.fresh.mall.member.ui.activity.JoinMemberActivity
import com.solleza.fresh.mall.order.ui.activity.OrderDetailActivity
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity
import kotlinx.android.synthetic.main.activity_confirm_order.*

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.Subscribe

/**
 * Description: 订单确认结算 <br></br>
 */

class ConfirmOrderActivity : BaseActivity(), View.OnClickListener, MessageHandlerView, OrderPresenter.OrderView {

    /**
     * Goods being ordered, taken from the intent. showCartInfo, showDeliveryTimePicker and
     * initDeliveryTime all read index 0, so the list is expected to hold at least one line.
     */
    private var carts = arrayListOf<Cart>()
    /**
     * setupBalancePay overwrites this initial value once the order check returns, choosing by
     * balance against payment. refreshPayWayViews turns the value into the checked state of the
     * options.
     */
    private var payWay = 3// 3 是储值支付  2是微信支付 1是支付宝支付
    /**
     * Date label for the chosen slot. initDeliveryTime writes it in MM-dd form, while the picker
     * writes it in MM月dd日 form.
     */
    private var deliveryDate = ""
    private var deliveryTime = ""//选择的时间
    private var orderCheckInfo = OrderCheckInfo()
    private var deliveryAddress = Address()//配送地址
    /**
     * Built by refreshHopeTimeText from the date and the slot. commitOrder prefixes the current
     * year and strips delivery markers before sending it.
     */
    private var hopeTime = ""//期望送达时间
    private var messageToSeller = ""//给商家的留言
    private var orderNo = ""
    /**
     * Taken from the created order and passed to purchase tracking after a WeChat or Alipay
     * success.
     */
    private var payment = "0"//实付的钱
    /**
     * A null intent value becomes an empty string in initData. Empty means a normal purchase and
     * anything else means a gift order. Later code calls giftNo!! and compares it with an empty
     * string, so initData has to run first.
     */
    private var giftNo: String? = null

    private val orderPresenter = OrderPresenter(this)
    /**
     * Coupon returned from CouponActivity under request 1002. Null means no coupon, in which case
     * submission sends an empty coupon number and a user coupon id of 0.
     */
    private var selectedCoupon: Coupon? = null

    /**
     * Created once on first use in showMessageDialog and reused afterwards. The holder gives
     * access to the dialog's edit box when the message is saved.
     */
    private var messageDialog: DialogPlus? = null
    private var messageDialogView: ViewHolder? = null


    /**
     * Carries the Alipay outcome from onPayInfoLoaded to handleMessage.
     */
    private val payResultHandler = ActivityHandler(this)//支付宝回调

    override fun initData() {
        // The cart extra is required, so a missing extra closes the screen at once. The gift
        // number is optional.
        val cartsExtra = intent.getSerializableExtra("KEY_CART_GOODS")
        giftNo = intent.getStringExtra("KEY_GIFT_NO")
        if (cartsExtra == null) {
            finish()
            return
        }
        if (cartsExtra is ArrayList<*>) {
            carts = cartsExtra as ArrayList<Cart>
        }
        // For gift orders the coupon row and the WeChat and Alipay choices are hidden. A missing
        // gift number becomes an empty string, so later giftNo!! calls and equals("") checks do
        // not fail on null.
        giftNo = if (giftNo == null) "" else {
            layout_coupon.visibility = View.GONE
            hidePayWays()
            giftNo
        }
        showCartInfo()
        // Addresses load asynchronously. onAddressesLoaded picks the default address and, through
        // applyAddress, starts the order check that fills in prices and delivery slots.
        orderPresenter.loadAddresses()


        tv_pay_alipay.setOnClickListener {
            payWay = 1
            refreshPayWayViews()
        }
        tv_pay_wechat.setOnClickListener {
            payWay = 2
            refreshPayWayViews()
        }
        tv_commit.setOnClickListener {
            commitOrder()
        }
        layout_time.setOnClickListener {
            showDeliveryTimePicker()
        }
        layout_message_to_seller.setOnClickListener {

            showMessageDialog()

        }

        // When WeChat is not installed its option is hidden and Alipay becomes the selection.
        // setupBalancePay may still switch the selection to balance later.
        if (!ToastUtil.isWechatInstalled(this)) {
            tv_pay_wechat.visibility = View.GONE
            payWay = 1
        }


        if (SessionManager.getInstance().getUserRelatedInfo().vip) {
            tv_to_join_member.visibility = View.VISIBLE
        } else {
            tv_to_join_member.visibility = View.VISIBLE
        }

        // Only non-VIP users are taken to the membership page. For VIP users the row only shows
        // the cashback text that onOrderChecked sets.
        tv_to_join_member.setOnClickListener {

            if (!SessionManager.getInstance().getUserRelatedInfo().vip) {
                val intent = Intent(this, JoinMemberActivity::class.java)
                startActivity(intent)
            }

        }
    }

    /**
     * Sum of goodsNum across all cart lines; for example, lines of 2 and 3 give 5. It is shown on
     * the summary row.
     */
    private val totalGoodsNum: Int
        get() {
            var total = 0
            for (cart in carts) {
                total += cart.goodsNum
            }
            return total
        }

    /**
     * Keeps the checked states and the trailing check mark in line with payWay. setBounds is
     * needed because setCompoundDrawables draws nothing without bounds. The left drawable of each
     * option is passed back unchanged, so only the right-hand mark changes.
     */
    private fun refreshPayWayViews() {
        tv_pay_alipay.isChecked = payWay == 1
        tv_pay_wechat.isChecked = payWay == 2
        iv_select_pay_way_balance.visibility = if (payWay == 3) View.VISIBLE else View.GONE
        val selectDrawable = resources.getDrawable(R.mipmap.ic_selected)
        selectDrawable.setBounds(0, 0, selectDrawable.minimumWidth, selectDrawable.minimumHeight)
        tv_pay_alipay.setCompoundDrawables(tv_pay_alipay.compoundDrawables[0], null, if (payWay == 1) selectDrawable else null, null)
        tv_pay_wechat.setCompoundDrawables(tv_pay_wechat.compoundDrawables[0], null, if (payWay == 2) selectDrawable else null, null)

    }

    /**
     * Shows at most two thumbnails; with a single cart line the second view stays hidden. Tapping
     * the row opens GoodsListActivity with the whole list passed as an extra.
     */
    private fun showCartInfo() {
        iv_pic_item_2.visibility = View.GONE
        ImageLoadUtils.loadImageOrPlaceholder(carts[0].picture, iv_pic_item_1!!, this)
        if (carts.size >= 2) {
            iv_pic_item_2.visibility = View.VISIBLE
            ImageLoadUtils.loadImageOrPlaceholder(carts[1].picture, iv_pic_item_2!!, this)
        }
        tv_item_number.text = "共$totalGoodsNum" + "件商品"
        layout_carts.visibility = View.VISIBLE
        layout_carts.setOnClickListener {
            val intent = Intent(this, GoodsListActivity::class.java)
            intent.putExtra("KEY_GOODS_LIST", carts)
            startActivity(intent)
        }


    }

    override fun getLayoutId(): Int = R.layout.activity_confirm_order

    override fun getTitleText(): String = "订单结算"

    /**
     * Only the address layout id is handled here. It opens AddressActivity with request 1001, and
     * onActivityResult applies the result.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.layout_address -> {
                val intent = Intent(this, AddressActivity::class.java)
                startActivityForResult(intent, 1001)
            }
        }
    }

    /**
     * 设置订单的时间段
     */
    private fun showDeliveryTimePicker() {
        val mFormat = SimpleDateFormat("MM月dd日", Locale.getDefault())
        // Parallel lists: mTimes[i] holds the slots for the date label mPostDate[i]. This is the
        // shape setPicker needs to link its two columns.
        val mPostDate = ArrayList<String>()//时间
        val mTimes = ArrayList<List<String>>()//具体的时间段
        val pvOptions = com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, object : com.bigkoo.pickerview.listener.OnOptionsSelectListener {
            // options1 is the index into the date column, and options2 is the index of the slot
            // within that date.
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View) {
                deliveryDate = mPostDate.get(options1)
                deliveryTime = mTimes.get(options1)[options2]//选择的配送时间段
                // The warning appears only when two dates are offered and the user picks the
                // second one.
                if (mPostDate.size == 2 && deliveryDate.equals(mPostDate[1]))
                    ToastUtil.showToast(this@ConfirmOrderActivity, "您选择了隔天的配送时段~")
                refreshHopeTimeText()
                AnalyticsHelper.getInstance().trackEvent(this@ConfirmOrderActivity, "EVENT_ORDER_CONFIRM_SET_TIME")
            }
        })
                .setTitleText("")

                .setCancelColor(resources.getColor(R.color.text_gray))
                .setSubmitColor(resources.getColor(R.color.colorPrimary))
                .setSelectOptions(0, 0)
                .build<String>()
        // Presale goods get a single date, the presale date, with the moments3 slots. The address
        // and its scope are not consulted in this case.
        if (carts.get(0).presale) {
            mPostDate.add(mFormat.format(Date(orderCheckInfo.perSaleDate)))
            mTimes.add(orderCheckInfo.moments3)
        } else {
            // Without a chosen address (userAddressId 0) the picker is not shown.
            if (deliveryAddress.userAddressId == 0) {
                return
            }
            // Scope 1 offers today, only when moments1 has slots, and then tomorrow. Scope 2
            // offers tomorrow only. Scope 0 shows an undeliverable toast and shows no picker.
            when (deliveryAddress.scopeType) {
                1 -> {
                    if (!orderCheckInfo.moments1.isEmpty()) {
                        mPostDate.add(mFormat.format(Date(orderCheckInfo.today)))

                        mTimes.add(orderCheckInfo.moments1)

                    }
                    mPostDate.add(mFormat.format(Date(orderCheckInfo.tomorrow)))
                    mTimes.add(orderCheckInfo.moments2)
                }
                2 ->
                {
                    mPostDate.add(mFormat.format(Date(orderCheckInfo.tomorrow)))
                    mTimes.add(orderCheckInfo.moments2)
                }
                0 -> {
                    ToastUtil.showToast(this, "该地址无法配送!")
                    return
                }
            }
        }
        pvOptions.setPicker(mPostDate, mTimes)
        pvOptions.show(true)
    }

    private fun refreshHopeTimeText() {
        tv_hope_time.text = deliveryDate + " " + deliveryTime

        hopeTime = deliveryDate + " " + deliveryTime + ":00"
        // Picker labels use the MM月dd日 form, while initDeliveryTime uses MM-dd. These replacements
        // turn both into MM-dd, so commitOrder can put the year in front. For example, a date
        // label MM-dd and the slot 18:00 give "MM-dd 18:00:00".
        if (hopeTime!!.contains("月")) {
            hopeTime = hopeTime!!.replace("月", "-")
        }
        if (hopeTime!!.contains("日")) {
            hopeTime = hopeTime!!.replace("日", "")
        }
    }

    /**
     * Called from onOrderChecked. It picks the first available slot as the default, so an order
     * can be submitted without opening the picker.
     */
    private fun initDeliveryTime() {
        // The init flag is set only by onOrderChecked. This keeps the step from running on the
        // empty OrderCheckInfo the field starts with.
        if (!orderCheckInfo.init) {
            return
        }
        if (!orderCheckInfo.moments1.isEmpty()) {
            if (!orderCheckInfo.moments1[0].contains("立即配送")) {
            }
        }
        val list = ArrayList<String>()
        // For next-day scope, every tomorrow slot gets a trailing 前 unless it already has one, so
        // "18:00" becomes "18:00前". commitOrder strips 前 again. Storing the list back into
        // moments2 makes the picker show the same labels.
        for (s in orderCheckInfo.moments2) {
            if (!s.contains("前") && deliveryAddress.scopeType == 2)
                list.add("${s}前")
            else
                list.add(s)
        }
        orderCheckInfo.moments2 = list

        if (carts.get(0).presale) {
            // Presale uses the first moments3 slot, so that list must not be empty.
            deliveryTime = orderCheckInfo.moments3[0]

            deliveryDate = SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(orderCheckInfo.perSaleDate))

        } else {
            if (deliveryAddress.userAddressId == 0) {
                ToastUtil.showToast(this, "地址信息不全")
                return
            }

            val format = SimpleDateFormat("MM-dd", Locale.getDefault())
            when (deliveryAddress.scopeType) {
                // Immediate scope prefers today's first slot and falls back to tomorrow's first
                // slot when moments1 is empty. The date follows the same choice.
                1 -> {
                    deliveryDate = if (!orderCheckInfo.moments1.isEmpty()) {
                        format.format(Date(orderCheckInfo.today))
                    } else {
                        format.format(Date(orderCheckInfo.tomorrow))
                    }
                    deliveryTime = if (!orderCheckInfo.moments1.isEmpty()) {
                        orderCheckInfo.moments1[0]
                    } else {
                        orderCheckInfo.moments2[0]
                    }
                }
                2 -> {
                    deliveryDate = format.format(Date(orderCheckInfo.tomorrow))
                    deliveryTime = orderCheckInfo.moments2[0]

                }
            }

        }
        refreshHopeTimeText()

    }

    private fun commitOrder() {
        if (payWay == 0) {
            ToastUtil.showToast(this, "请选择支付方式")
        } else if (deliveryAddress.userAddressId == 0) {
            ToastUtil.showToast(this, "请确认地址信息")
        } else {
            // hopeTime carries only month and day, so the current year is placed in front to form
            // the full time string.
            val year = Calendar.getInstance().get(Calendar.YEAR)

            // Normal orders go through the coupon variant, with the chosen coupon or an empty
            // number and id 0. Gift orders pass giftNo instead. In both cases, a hopeTime
            // containing 立即配送 sets the immediate-delivery flag, and that marker and any 前 are
            // removed from the time string.
            if (giftNo.equals("")) {
                orderPresenter.submitOrderWithCoupon(
                        deliveryAddress.userAddressId,
                        false,
                        messageToSeller,//留言
                        if (selectedCoupon == null) "" else selectedCoupon!!.couponNo, if (selectedCoupon == null) 0 else selectedCoupon!!.couponUserId,
                        hopeTime!!.contains("立即配送"),
                        "" + year + "-" + (hopeTime!!.replace("(立即配送)", "").replace("前", "")),
                        deliveryAddress.warehouseId,
                        carts)
            } else {
                orderPresenter.submitOrder(
                        deliveryAddress.userAddressId,
                        messageToSeller,
                        hopeTime!!.contains("立即配送"),
                        "" + year + "-" + (hopeTime!!.replace("(立即配送)", "").replace("前", "")),
                        deliveryAddress.warehouseId, carts, giftNo!!)
            }
            // The button stays disabled while the request runs, which blocks a second submission.
            // onSubmitFailed turns it back on.
            tv_commit.isEnabled = false
        }
    }

    /**
     * The dialog is built on first use and then reused, so text typed earlier is still in the edit
     * box when it reopens.
     */
    private fun showMessageDialog() {
        if (messageDialog == null) {
            messageDialogView = ViewHolder(R.layout.dialog_message_to_seller)
            messageDialog = DialogPlus.newDialog(this)
                    .setContentHolder(messageDialogView!!)
                    .setGravity(Gravity.CENTER)
                    .setMargin(0, 0, 0, 0)
                    .setCancelable(true)
                    .setContentBackgroundResource(R.drawable.white_corner_bg)
                    .create()
            messageDialogView!!.inflatedView.findViewById<View>(R.id.tv_cancel).setOnClickListener({ v -> messageDialog!!.dismiss() })
            messageDialogView!!.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener({ v -> saveMessageToSeller() })
        }
        messageDialog!!.show()
    }

    /**
     * Empty input clears the stored message and restores the hint on the row. Otherwise the text
     * is kept for submission and shown on the row.
     */
    private fun saveMessageToSeller() {
        messageDialog!!.dismiss()
        val editText = messageDialogView!!.inflatedView.findViewById<View>(R.id.et_message_to_seller) as EditText
        val msg = editText.text.toString()
        val messageView = findViewById<View>(R.id.tv_message_to_seller) as TextView
        if (ToastUtil.isEmpty(msg)) {
            messageToSeller = ""
            messageView.text = getStringById(R.string.message_to_seller_hint)
        } else {
            messageToSeller = msg
            messageView.text = msg

        }
    }


    /**
     * Counts coupons that are not used, not expired and marked enableUse. For example, three
     * coupons of which one is expired give 2.
     */
    private fun countUsableCoupons(coupons: List<Coupon>): Int {
        var total = 0
        for (coupon in coupons) {
            if (!coupon.used && !coupon.expired && coupon.enableUse)
                ++total
        }
        return total
    }

    /**
     * Shows the coupon name for now and re-runs the order check with its number. onOrderChecked
     * then replaces the label with the discount amount.
     */
    private fun refreshCoupon() {
        if (selectedCoupon != null) {
            val couponLabel = findViewById<TextView>(R.id.tv_coupon_label)
            couponLabel.text = selectedCoupon!!.couponName
            orderPresenter.checkOrder(carts, selectedCoupon!!.couponNo, giftNo!!, deliveryAddress.warehouseId, deliveryAddress.scopeType)
        }
    }

    private fun applyAddress(data: Address) {
        deliveryAddress = data
        // Reads the cached delivery scope for the current city, stored under "delivery" plus the
        // city code. When no city is stored, the city data comes from ApiConstants.getCityServer.
        val deliveryScope = Hawk.get<DeliveryScope>("delivery" + Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591")).cityCode) as DeliveryScope?
        if (deliveryScope != null) {
            // A warehouse different from the cached scope, or any gift order, needs a stock check;
            // onStockChecked then sets the submit button from its answer. Otherwise the button is
            // enabled right away. Without a cached scope, neither step runs and the button keeps
            // its current state.
            if (deliveryAddress.warehouseId != deliveryScope.warehouseId || !giftNo.equals("")) {
                checkAddressStock(deliveryAddress)
            } else {
                tv_commit.isEnabled = true
            }
        }

        findViewById<View>(R.id.layout_address_default).setOnClickListener(this)
        // Any address change re-checks the order with the chosen coupon, if any, and the result
        // arrives in onOrderChecked.
        orderPresenter.checkOrder(carts, selectedCoupon?.couponNo ?: "", giftNo!!, deliveryAddress.warehouseId, deliveryAddress.scopeType)
        showAddress()
    }

    /**
     * Skips the stock request when no address is given.
     */
    private fun checkAddressStock(addr: Address?) {
        if (addr != null) {
            orderPresenter.checkStock(addr, carts)
        }
    }

    // Picks the last address served by the current warehouse that lies within 500 m of it.
    private fun pickNearestAddress(addresses: List<Address>): Address {
        val deliveryScope = SessionManager.getInstance().deliveryScope
        // Starts as an empty Address with userAddressId 0. If no address qualifies this is
        // returned, and onAddressesLoaded treats it as having no usable address. The distance
        // comes from AMap's line distance in metres.
        var target = Address()
        for (address in addresses) {
            val distance = CoordinateConverter.calculateLineDistance(DPoint(address.lat, address.lng), DPoint(deliveryScope.lat, deliveryScope.lng))

            if (deliveryScope.warehouseId == address.warehouseId && distance <= 500) {
                target = address
            }
        }
        return target
    }


    private fun setupBalancePay() {
        if (SessionManager.getInstance().getUserRelatedInfo() == null)
            layout_pay_way_balance.visibility = View.GONE
        tv_balance.text = "储值支付(余额" + ToastUtil.formatPrice(SessionManager.getInstance().getUserRelatedInfo().balance) + ")"
        // A balance lower than the payment shows the recharge prompt and defaults to WeChat, or to
        // Alipay where WeChat is not installed. Otherwise balance pay becomes the default.
        if (SessionManager.getInstance().getUserRelatedInfo().balance.toInt() < orderCheckInfo.payment.toInt()) {
            tv_recharge_ad_tip.visibility = View.VISIBLE
            (findViewById<View>(R.id.tv_go_recharge) as TextView).visibility = View.VISIBLE
            payWay = if (ToastUtil.isWechatInstalled(this)) 2 else 1
        } else {
            payWay = 3
            (findViewById<View>(R.id.tv_go_recharge) as TextView).visibility = View.GONE
            tv_recharge_ad_tip.visibility = View.GONE

        }
        refreshPayWayViews()
        // When the balance is too low, tapping the balance row opens the recharge screen instead
        // of selecting balance pay.
        layout_pay_way_balance.setOnClickListener {
            if (SessionManager.getInstance().getUserRelatedInfo().balance.toInt() < orderCheckInfo.payment.toInt()) {
                startActivity(Intent(this, BalanceActivity::class.java))
            } else {
                payWay = 3
                refreshPayWayViews()
            }
        }
    }

    /**
     * Used only for gift orders. It hides both online pay options and the views v_1 and v_2,
     * leaving no pay choice on screen.
     */
    private fun hidePayWays() {
        tv_pay_wechat.visibility = View.GONE
        tv_pay_alipay.visibility = View.GONE
        findViewById<View>(R.id.v_1).visibility = View.GONE
        findViewById<View>(R.id.v_2).visibility = View.GONE
    }

    /**
     * Handles WechatPayEvent from EventBus. Code 0 tracks the purchase and shows the success
     * dialog. Code -3 shows the no_wechat string. Every other code shows the failure dialog, which
     * can open the pending-order list (status 1). After either dialog the screen closes.
     */
    @Subscribe
    fun wechatPayCallback(event: WechatPayEvent) {
        when (event.responseCode) {
            -3 -> ToastUtil.showToast(this, resources.getString(R.string.no_wechat))
            0 -> {
                AnalyticsHelper.getInstance().trackPurchase(this, payment, "微信")
                DialogUtil.showOperateWithButtons(this, "订单支付成功", "付款成功", "继续逛逛", "查看订单") {
                    // In the dialog callback, true opens the main page at tab 0 and false opens
                    // the detail of the order just created.
                    if (it) {
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("page", 0)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this, OrderDetailActivity::class.java)
                        intent.putExtra("EXTRA_KEY_USER_ORDER_NO", orderNo)
                        startActivity(intent)
                    }
                    finish()
                }
            }
            else -> DialogUtil.showOperateWithButtons(this,
                    "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "支付失败", "去支付", "知道了") {
                if (it) {
                    val intent = Intent(this, OrderListActivity::class.java)
                    intent.putExtra("KEY_ORDER_STATUS", 1)
                    startActivity(intent)
                }
                finish()
            }
        }

    }

    /**
     * Only message 9001 from onPayInfoLoaded is handled. Its result string picks the success,
     * failure or cancel dialog, and each one closes the screen when acted on. Failure and cancel
     * lead to the same pending-order list and differ only in their title.
     */
    override fun handleMessage(msg: Message) {

        when (msg.what) {
            9001 -> {
                val map = msg.obj as HashMap<String, String>
                val result = map["result"]
                if (result != null) {
                    when (result) {

                        "PAY_SUCCESS" -> {
                            AnalyticsHelper.getInstance().trackPurchase(this, payment, "支付宝")
                            DialogUtil.showOperateWithButtons(this, "订单支付成功", "付款成功", "继续逛逛", "查看订单") {
                                if (it) {
                                    val intent = Intent(this, MainActivity::class.java)
                                    intent.putExtra("page", 0)
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(this, OrderDetailActivity::class.java)
                                    intent.putExtra("EXTRA_KEY_USER_ORDER_NO", orderNo)
                                    startActivity(intent)
                                }
                                finish()
                            }

                        }
                        "PAY_FAILED" -> DialogUtil.showOperateWithButtons(this,
                                "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "支付失败", "去支付", "知道了") {
                            if (it) {
                                val intent = Intent(this, OrderListActivity::class.java)
                                intent.putExtra("KEY_ORDER_STATUS", 1)
                                startActivity(intent)
                            }
                            finish()

                        }

                        "PAY_CANCEL" ->
                            DialogUtil.showOperateWithButtons(this,
                                    "您可在个人中心-->待付款订单中查看订单继续支付,10分钟未支付订单将自动取消", "付款取消", "去支付", "知道了") {
                                if (it) {
                                    val intent = Intent(this, OrderListActivity::class.java)
                                    intent.putExtra("KEY_ORDER_STATUS", 1)
                                    startActivity(intent)
                                }
                                finish()

                            }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps orderNo and payment for the later dialogs and tracking, removes the ordered lines from
     * the cart and posts CreateOrderSuccess. Submit stays disabled from here on.
     */
    override fun createOrderCartSuccess(data: GoodsOrder) {
        orderNo = data.orderNo
        payment = data.payment
        CartManager.getInstance().removeCarts(carts)
        org.greenrobot.eventbus.EventBus.getDefault().post(CreateOrderSuccess())
        tv_commit!!.isEnabled = false
        // An empty giftNo means a normal order, and payWay picks the payment request: 1 for
        // Alipay, 2 for WeChat, 3 for balance. Gift orders only show a success dialog that can
        // open the order list at status 2.
        when (giftNo) {
            "" -> when (payWay) {

                1 -> orderPresenter.requestPayment(data.orderNo)
                2 -> orderPresenter.requestWechatPay(data.orderNo)
                3 -> orderPresenter.payByBalance(data.orderNo)
            }
            else -> DialogUtil.showOperateWithButtons(this, "已经成功下单购买礼券商品", "下单成功", "查看订单", "知道了") {
                if (it) {
                    val intent = Intent(this, OrderListActivity::class.java)
                    intent.putExtra("KEY_ORDER_STATUS", 2)
                    startActivity(intent)
                }
                finish()
            }
        }
    }

    override fun onOrderChecked(data: OrderCheckInfo) {
        orderCheckInfo = data
        // data and orderCheckInfo are now the same object, so setting init here lets
        // initDeliveryTime run below.
        data.init = true
        tv_total_price!!.text = String.format(" %s", ToastUtil.formatPrice(data.totalFee))//商品总价
        tv_freight!!.text = String.format(" %s", ToastUtil.formatPrice(data.postFee))//运费
        tv_heji!!.text = ToastUtil.formatPrice(data.payment)//合计

        val totalString = String.format(getStringById(R.string.all_total) + ": %s", ToastUtil.formatPrice(data.payment))
        val totalStringLabel = SpannableString(totalString)  //合计
        // The fixed span range 0 to 4 colours and shrinks the first four characters, which form
        // the label text before the amount.
        totalStringLabel.setSpan(ForegroundColorSpan(resources.getColor(R.color.text_black)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        totalStringLabel.setSpan(RelativeSizeSpan(0.8f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_total!!.text = totalStringLabel

        // Delivery defaults depend on the slot lists just received, so they are rebuilt after
        // every check.
        initDeliveryTime()

        // With a chosen coupon the label shows its discount. Otherwise it shows how many coupons
        // are usable, on a red background when there is at least one and on a gray one when there
        // are none. The coupon picker opens only when the check returned coupons, and its choice
        // comes back as request 1002.
        if (!data.coupons.isEmpty()) {
            if (selectedCoupon != null) {
                (findViewById<View>(R.id.tv_coupon_label) as TextView).text = "- " + ToastUtil.formatPrice(selectedCoupon?.amount)
                (findViewById<View>(R.id.tv_coupon_label) as TextView).background = resources.getDrawable(R.drawable.red_bg_round)
            } else {
                val couponCount = countUsableCoupons(data.coupons)
                if (couponCount > 0) {
                    (findViewById<View>(R.id.tv_coupon_label) as TextView).text = couponCount.toString() + " 张可用"
                    (findViewById<View>(R.id.tv_coupon_label) as TextView).background = resources.getDrawable(R.drawable.red_bg_round)
                } else {
                    (findViewById<View>(R.id.tv_coupon_label) as TextView).text = 0.toString() + "张可用"
                    (findViewById<View>(R.id.tv_coupon_label) as TextView).background = resources.getDrawable(R.drawable.bg_gray_round)
                }
            }
            (findViewById<View>(R.id.tv_coupon_label) as TextView).setOnClickListener(View.OnClickListener {
                val intent = Intent(this, CouponActivity::class.java)
                intent.putExtra("KEY_USE_ABLE_COUPONS", data.coupons as Serializable)
                startActivityForResult(intent, 1002)
            })
        } else {
            (findViewById<View>(R.id.tv_coupon_label) as TextView).text = 0.toString() + "张可用"
            (findViewById<View>(R.id.tv_coupon_label) as TextView).background = resources.getDrawable(R.drawable.bg_gray_round)
        }
        // setupBalancePay needs the new payment amount to pick the default pay way, so it runs
        // after the check result is stored.
        refreshPayWayViews()
        setupBalancePay()

        // Builds HTML cashback text: non-VIP users see an invitation with the amount and VIP users
        // see the amount only. A free-shipping note is added when postFee is exactly "0".
        // Html.fromHtml renders the coloured font tags.
        var descTemp = if (!SessionManager.getInstance().getUserRelatedInfo().vip) {
            "开通可返现 <font color='#FF8000'>" + ToastUtil.formatPrice(orderCheckInfo.vipReturn) + "</font>"
        } else {
            "可返现 <font color='#FF8000'>" + ToastUtil.formatPrice(orderCheckInfo.vipReturn) + "</font> "
        }
        descTemp += if (orderCheckInfo.postFee.equals("0")) {
            " 免运费"
        } else {
            ""
        }

        if (!SessionManager.getInstance().getUserRelatedInfo().vip) {
            v_arrow_member.visibility = View.VISIBLE
        } else {
            v_arrow_member.visibility = View.GONE
        }
        tv_to_join_member.text = Html.fromHtml(descTemp)
    }

    /**
     * Registers the app with the WeChat API and sends it the prepared PayReq.
     */
    override fun onWechatPayReady(req: com.tencent.mm.opensdk.modelpay.PayReq) {
        val api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, null)
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.sendReq(req)
    }


    /**
     * A shortfall shows a toast and disables submit; enough stock enables it.
     */
    override fun onStockChecked(enough: Boolean, addr: Address) {
        if (!enough)
            ToastUtil.showToast(this, "仓库库存不足")
        tv_commit!!.isEnabled = enough
    }

    override fun onResult(msg: String) {
        ToastUtil.showToast(this, msg)
    }

    /**
     * Turns the submit button back on after commitOrder disabled it, so the user can try again.
     */
    override fun onSubmitFailed(msg: String) {
        ToastUtil.showToast(this, msg)
        tv_commit!!.isEnabled = true
    }

    /**
     * An empty list, or no address near the current warehouse, shows the empty-address row. That
     * row opens AddressActivity in select mode with request 1001. Otherwise the picked address
     * goes through applyAddress.
     */
    override fun onAddressesLoaded(addresses: List<Address>) {
        if (addresses.isEmpty()) {
            layout_empty_address.visibility = View.VISIBLE
            layout_address_default!!.visibility = View.GONE
            layout_empty_address.setOnClickListener {
                val intent = Intent(this, AddressActivity::class.java)
                intent.putExtra("is_select", true)
                startActivityForResult(intent, 1001)
            }
        } else {
            layout_empty_address.visibility = View.GONE
            layout_address_default.visibility = View.VISIBLE

            val addr = pickNearestAddress(addresses)
            if (addr.userAddressId == 0) {
                layout_empty_address.visibility = View.VISIBLE
                layout_address_default!!.visibility = View.GONE
                layout_empty_address.setOnClickListener {
                    val intent = Intent(this, AddressActivity::class.java)
                    intent.putExtra("is_select", true)
                    startActivityForResult(intent, 1001)
                }
            } else {
                applyAddress(addr)
            }
        }
    }

    override fun onPayInfoLoaded(orderInfo: String) {
        val payRunnable = Runnable {
            // payV2 waits for the payment flow to finish, so it runs on its own thread. The
            // outcome goes back through payResultHandler as what 9001 and is handled in handleMessage.
            val payTask = PayTask(this)// 构造PayTask 对象
            val result = payTask.payV2(orderInfo, true)// 调用支付接口，获取支付结果
            println("result= $result")
            Log.e("result=", JSON.toJSONString(result))

            // resultStatus "9000" maps to success and "6001" to cancel. Any other status,
            // including a missing one, counts as a failure.
            val payResult = when (result["resultStatus"]) {
                "6001" -> "PAY_CANCEL"
                "9000" -> "PAY_SUCCESS"
                else -> "PAY_FAILED"
            }
            val map = HashMap<String, String>()
            map.put("result", payResult)
            val msg = Message()
            msg.what = 9001
            msg.obj = map
            payResultHandler.sendMessage(msg)

        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }


    override fun payByBalanceSuccess() {
        DialogUtil.showOperateWithButtons(this, "订单支付成功", "付款成功", "继续逛逛", "查看订单") {
            if (it) {
                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("page", 0)
                startActivity(intent)
            } else {
                val intent = Intent(this, OrderDetailActivity::class.java)
                intent.putExtra("EXTRA_KEY_USER_ORDER_NO", orderNo)
                startActivity(intent)
            }
            finish()
        }
    }

    /**
     * Results other than OK are ignored. Request 1001 applies the chosen address, which re-runs
     * the stock and order checks. Request 1002 stores the coupon and re-runs the order check. A
     * missing extra returns without any change.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1001 -> {
                    val addr = data?.getSerializableExtra("result_selected_address") ?: return
                    applyAddress(addr as Address)
                    AnalyticsHelper.getInstance().trackEvent(this, "EVENT_ORDER_CONFIRM_CHANGE_ADDRESS")
                }
                1002 -> {
                    selectedCoupon = (data?.getSerializableExtra("KEY_RESULT_SELECTED_COUPON") ?: return) as Coupon
                    refreshCoupon()
                    AnalyticsHelper.getInstance().trackEvent(this, "EVENT_ORDER_CONFIRM_SET_COUPON")
                }
            }
        }
    }

    /**
     * Fills the address card from deliveryAddress. Scope types other than 1 and 2 leave the scope
     * label as it was.
     */
    private fun showAddress() {
        findViewById<View>(R.id.layout_address_default).visibility = View.VISIBLE
        findViewById<View>(R.id.layout_empty_address).visibility = View.GONE
        (findViewById<View>(R.id.tv_name) as TextView).text = deliveryAddress.userName
        (findViewById<View>(R.id.tv_phone) as TextView).text = deliveryAddress.phone
        val addr = deliveryAddress.name + " " + deliveryAddress.street

        (findViewById<View>(R.id.tv_address) as TextView).text = addr

        (findViewById<View>(R.id.tv_tag) as TextView).text = deliveryAddress.tag

        //1代表即时达，2代表次日达
        when (deliveryAddress.scopeType) {
            1 -> tv_scope_type.text = "即时达"
            2 -> tv_scope_type.text = "明日达"
        }

        // Replaces the listener set in applyAddress, so tapping the card opens AddressActivity in
        // select mode with request 1001.
        findViewById<View>(R.id.layout_address_default).setOnClickListener {
            val intent = Intent(this, AddressActivity::class.java)
            intent.putExtra("is_select", true)
            startActivityForResult(intent, 1001)
        }
    }

    companion object

}
