/*
 * Runs the order-confirmation screen for buying one goods item with a red packet (Hongbao).
 * initData reads the Hongbao, shows the item, wires the click handlers and asks the presenter for
 * addresses. showAddresses picks an address and passes it to updateAddress, which may run a stock
 * check and always runs a red-packet check. showCheckInfo then fills in the prices and the default
 * delivery time. submitOrder sends the chosen address, delivery time, red packet and message, and
 * showOrder ends the flow. The picker and submit rely on address, orderCheckInfo and deliveryDate
 * being filled by those earlier callbacks.
 */
package com.solleza.fresh.mall.seafood.ui.activity

import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.location.CoordinateConverter
import com.amap.api.location.DPoint
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id.iv_pic_item_1
import com.solleza.fresh.mall.R.id.iv_pic_item_2
import com.solleza.fresh.mall.R.id.iv_pic_item_3
import com.solleza.fresh.mall.R.id.layout_address_default
import com.solleza.fresh.mall.R.id.layout_carts
import com.solleza.fresh.mall.R.id.layout_message_to_seller
import com.solleza.fresh.mall.R.id.layout_time
import com.solleza.fresh.mall.R.id.tv_address
import com.solleza.fresh.mall.R.id.tv_commit
import com.solleza.fresh.mall.R.id.tv_empty_address
import com.solleza.fresh.mall.R.id.tv_hope_time
import com.solleza.fresh.mall.R.id.tv_item_number
import com.solleza.fresh.mall.R.id.tv_name
import com.solleza.fresh.mall.R.id.tv_phone
import com.solleza.fresh.mall.R.id.tv_scope_type
import com.solleza.fresh.mall.R.id.tv_tag
import com.solleza.fresh.mall.address.ui.activity.AddressActivity
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.DeliveryScope
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.Hongbao
import com.solleza.fresh.mall.baen.OrderCheckInfo
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.HongbaoUpdate
import com.solleza.fresh.mall.order.ui.activity.OrderListActivity
import com.solleza.fresh.mall.seafood.presenter.SeafoodCheckoutPresenter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements CheckoutView so the presenter can report results back through showAddresses,
 * showCheckInfo, showStockResult, showOrder and onResult.
 */
class ConfirmOrderByHBActivity : BaseActivity(), SeafoodCheckoutPresenter.CheckoutView {


    companion object {
    }

    /**
     * The presenter is built with this activity as its view, so its answers arrive in the override
     * methods below.
     */
    private val presenter = SeafoodCheckoutPresenter(this)
    /**
     * An Address() with userAddressId 0 stands for "no address chosen": submitOrder,
     * showTimePicker, initDeliveryTime and showAddresses all test for 0.
     */
    private var address: Address = Address()
    private var message: String = ""

    private var orderNo: String? = null

    /**
     * Built only by refreshHopeTime and later turned into the submitted delivery time by
     * submitOrder.
     */
    private var deliveryDate = ""

    private var hongbao = Hongbao()

    private var orderCheckInfo = OrderCheckInfo()

    /**
     * Set either by the time picker or by the defaults in initDeliveryTime, then combined in
     * refreshHopeTime.
     */
    private var dateText = ""
    private var timeText = ""

    /**
     * Built lazily on the first showMessageDialog call and reused, so text typed earlier stays in
     * the dialog.
     */
    private var dialog: com.orhanobut.dialogplus.DialogPlus? = null
    private var messageDialogView: com.orhanobut.dialogplus.ViewHolder? = null

    /**
     * Both are filled only from the GoodsOrder passed to showOrder.
     */
    private var orderNumber = ""
    private var payment = "0"


    override fun getLayoutId(): Int {
        return R.layout.confirm_order_by_hognbao
    }


    override fun getTitleText() = "使用红包"


    override fun initData() {

        // The Hongbao extra is required, because casting a missing (null) extra to the non-null
        // type throws.
        hongbao = intent.getSerializableExtra("KEY_HONGBAO") as Hongbao

        showGoodsInfo()

        findViewById<TextView>(tv_commit).setOnClickListener { submitOrder() }

        findViewById<RelativeLayout>(layout_time).setOnClickListener { showTimePicker() }

        findViewById<LinearLayout>(layout_message_to_seller).setOnClickListener {
            showMessageDialog()
        }

        // showAddress later replaces this listener with one that also passes is_select.
        findViewById<View>(layout_address_default).setOnClickListener {
            startActivityForResult(Intent(this, AddressActivity::class.java), 1001)
        }

        // The list arrives in showAddresses.
        presenter.loadAddresses()
    }


    private fun updateAddress(address: Address) {
        this.address = address

        // Reads the cached DeliveryScope for the current city's code. If nothing is cached, both
        // the stock check and the enabling of submit are skipped for this address.
        var scope = com.orhanobut.hawk.Hawk.get<DeliveryScope>("delivery" + com.orhanobut.hawk.Hawk.get("HAWK_KEY_CITY_DATA", ApiConstants.getCityServer("0591")).cityCode) as DeliveryScope?
        if (scope != null) {
            // orderNo is never assigned in this class, so it stays null and the second test is
            // true. As a result, a stock check runs whenever a scope is cached, and
            // showStockResult then decides the submit state.
            if (this.address.warehouseId != scope.warehouseId || orderNo != "") {
                loadOrderCart(this.address)
            } else {
                findViewById<TextView>(tv_commit).isEnabled = true
            }
        }

        // This check runs for every address, whether or not a scope was cached.
        presenter.checkHongbao(this.address.warehouseId, hongbao.redPacketNo, this.address.scopeType)

        showAddress()
    }

    // Last address that belongs to the current warehouse or lies within 500 m of it
    private fun findNearestAddress(list: List<Address>): Address {
        // Compares against the session's delivery scope, not the Hawk-cached one used in
        // updateAddress.
        val scope = SessionManager.getInstance().deliveryScope
        var nearest = Address()

        for (address in list) {
            val length = CoordinateConverter.calculateLineDistance(DPoint(address.lat, address.lng), DPoint(scope.lat, scope.lng))
            // The loop never breaks, so a later match overwrites an earlier one. For example, with
            // [A in the same warehouse, B 800 m away, C 300 m away], C is returned. If nothing
            // matches, the blank Address() with id 0 is returned.
            nearest = if (scope.warehouseId == address.warehouseId || length <= 500)
                address
            else
                nearest
        }
        return nearest
    }

    /**
     * Builds a one-item cart holding only the red packet's goodsId, because the order contains
     * just that item. A null address skips the check.
     */
    private fun loadOrderCart(address: Address?) {
        if (address != null) {
            val list = ArrayList<Cart>()
            val cart = Cart()

            cart.goodsId = hongbao.goods.goodsId
            list.add(cart)

            presenter.checkStock(address, list)
        }
    }


    private fun showTimePicker() {
        val format = SimpleDateFormat("MM月dd日", Locale.getDefault())
        val date = ArrayList<String>()
        val hours = ArrayList<MutableList<String>>()

        // options1 indexes date and options2 indexes hours[options1]. Both lists are filled in
        // parallel below and handed over by pvOptions.setPicker(date, hours), so their indices must stay
        // aligned.
        val pvOptions = com.bigkoo.pickerview.builder.OptionsPickerBuilder(this, com.bigkoo.pickerview.listener.OnOptionsSelectListener { options1, options2, options3, v ->
            dateText = date[options1]
            timeText = hours[options1][options2]
            // A second date appears only for scopeType 1 when today's moments1 slots exist.
            // Choosing it (tomorrow) triggers the next-day hint.
            if (date.size == 2 && dateText == date[1])
                ToastUtil.showToast(this, "您选择了隔天的配送时段~")
            refreshHopeTime()
            AnalyticsHelper.getInstance().trackEvent(this, "EVENT_ORDER_CONFIRM_SET_TIME")
        })
                .setTitleText("")
                .setCancelColor(resources.getColor(R.color.text_gray))
                .setSubmitColor(resources.getColor(R.color.colorPrimary))
                .setSelectOptions(0, 0)
                .build<String>()

        // Presale goods offer a single date, the presale date, with moments3 as its slots.
        if (hongbao.goods.presale) {
            date.add(format.format(Date(orderCheckInfo.perSaleDate)))
            hours.add(orderCheckInfo.moments3)
        } else {
            // Without a chosen address, the method returns before the picker is shown.
            if (address.userAddressId == 0)
                return

            // scopeType 0 cannot be delivered. Type 1 offers today (if it has slots) plus
            // tomorrow, and type 2 offers tomorrow only. Any other value leaves both lists empty,
            // and the picker is still shown.
            when (address.scopeType) {
                0 -> {
                    ToastUtil.showToast(this, "该地址无法配送!")
                    return
                }
                1-> {
                    if (!orderCheckInfo.moments1.isEmpty()) {
                        date.add(format.format(Date(orderCheckInfo.today)))
                        hours.add(orderCheckInfo.moments1)
                    }
                    date.add(format.format(Date(orderCheckInfo.tomorrow)))
                    hours.add(orderCheckInfo.moments2)
                }
                2-> {
                    date.add(format.format(Date(orderCheckInfo.tomorrow)))
                    hours.add(orderCheckInfo.moments2)
                }
            }
        }

        pvOptions.setPicker(date, hours)
        pvOptions.show(true)
    }

    private fun refreshHopeTime() {
        findViewById<TextView>(tv_hope_time).setText("$dateText $timeText")
        // The picker's "MM月dd日" date becomes "MM-dd". For example, "05月08日" with time "10:00"
        // gives "05-08 10:00:00". The "MM-dd" text from initDeliveryTime passes through unchanged.
        deliveryDate = "$dateText $timeText:00".replace("月", "-").replace("日", "")
    }

    private fun initDeliveryTime() {
        // init is set only by showCheckInfo, so no default time is computed before check info has
        // arrived.
        if (orderCheckInfo.init) {
            if (!orderCheckInfo.moments1.isEmpty() && !orderCheckInfo.moments1[0].contains("立即配送")) {
            }

            // For scopeType 2, each tomorrow slot gets the suffix "前". The contains test stops the
            // suffix being added twice when check info is processed again. The rewritten list is
            // also what the picker shows.
            val list = ArrayList<String>()
            for (date in orderCheckInfo.moments2) {
                if (!date.contains("前") && address.scopeType == 2) {
                    list.add("${date}前")
                } else {
                    list.add(date)
                }
            }

            orderCheckInfo.moments2 = list

            if (hongbao.goods.presale) {
                // For presale goods, moments3 must hold at least one slot, or indexing [0] throws.
                timeText = orderCheckInfo.moments3[0]
                dateText = SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(orderCheckInfo.perSaleDate))
            } else {
                // Returning here leaves the hope time and deliveryDate unset.
                if (address.userAddressId == 0) {
                    ToastUtil.showToast(this, "地址信息不全")
                    return
                }

                val format = SimpleDateFormat("MM-dd", Locale.getDefault())
                // A scopeType other than 1 or 2 leaves the previous dateText and timeText, which
                // are still shown by refreshHopeTime.
                when(address.scopeType) {
                    1 -> {
                        // If today has slots, the default is today's first slot. Otherwise it is
                        // tomorrow's first slot, so moments2 must then be non-empty.
                        dateText = if (!orderCheckInfo.moments1.isEmpty()) {
                            format.format(Date(orderCheckInfo.today))
                        } else {
                            format.format(Date(orderCheckInfo.tomorrow))
                        }
                        timeText = if (!orderCheckInfo.moments1.isEmpty()) {
                            orderCheckInfo.moments1[0]
                        } else {
                            orderCheckInfo.moments2[0]
                        }
                    }
                    2 -> {
                        dateText = format.format(Date(orderCheckInfo.tomorrow))
                        timeText = orderCheckInfo.moments2[0]
                    }
                }
            }

            refreshHopeTime()
        }
    }

    private fun showGoodsInfo() {
        // Only one goods item is ordered, so the second and third thumbnails are hidden.
        findViewById<ImageView>(iv_pic_item_2).visibility = View.GONE
        findViewById<ImageView>(iv_pic_item_3).visibility = View.GONE

        ImageLoadUtils.loadImageOrPlaceholder(hongbao.goods.picture,
                findViewById<ImageView>(iv_pic_item_1), this)

        findViewById<TextView>(tv_item_number).text = "共${getCartCount()}件商品"
        findViewById<LinearLayout>(layout_carts).visibility = View.VISIBLE
    }

    private fun getCartCount(): Int = 1

    private fun showAddress() {
        findViewById<View>(layout_address_default).visibility = View.VISIBLE
        findViewById<TextView>(tv_empty_address).visibility = View.GONE
        findViewById<TextView>(tv_name).text = address!!.userName
        findViewById<TextView>(tv_phone).text = address!!.phone
        findViewById<TextView>(tv_address).text = address!!.name + " " + address!!.street
        findViewById<TextView>(tv_tag).text = address!!.tag

        // Any other scopeType leaves the label as it was.
        when (address!!.scopeType) {
            1 -> findViewById<TextView>(tv_scope_type).text = "即时达"
            2 -> findViewById<TextView>(tv_scope_type).text = "明日达"
        }

        // Replaces the listener from initData so that the address screen opens in selection mode.
        findViewById<View>(layout_address_default).setOnClickListener {
            val intent = Intent(this, AddressActivity::class.java)
            intent.putExtra("is_select", true)
            startActivityForResult(intent, 1001)
        }
    }

    private fun submitOrder() {
        if (address.userAddressId == 0)
            ToastUtil.showToast(this, "请确认地址信息")
        else {
            // The year comes from the device clock and is placed before deliveryDate's "MM-dd
            // HH:mm:00". The markers "(立即配送)" and "前" are stripped from the date, and the
            // instant-delivery flag records whether the first marker was present.
            presenter.submitOrder(
                    address.userAddressId,
                    Calendar.getInstance().get(Calendar.YEAR).toString() + "-" + deliveryDate.replace("(立即配送)", "").replace("前", ""),
                    deliveryDate.contains("立即配送"),
                    hongbao.redPacketNo,
                    address.warehouseId,
                    message
            )
            // Disabled right after sending. onResult does not re-enable it, so only a later
            // updateAddress or showStockResult can.
            findViewById<TextView>(tv_commit).isEnabled = false
        }
    }

    private fun showMessageDialog() {
        // dialog and messageDialogView are created together, so the !! uses here and in
        // saveMessage rely on this branch having run.
        if (dialog == null) {
            messageDialogView = com.orhanobut.dialogplus.ViewHolder(R.layout.dialog_message_to_seller)
            dialog = com.orhanobut.dialogplus.DialogPlus.newDialog(this)
                    .setContentHolder(messageDialogView!!)
                    .setGravity(Gravity.CENTER)
                    .setMargin(0, 0, 0, 0)
                    .setCancelable(true)
                    .setContentBackgroundResource(R.drawable.white_corner_bg)
                    .create()

            messageDialogView!!.inflatedView.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog!!.dismiss() }
            messageDialogView!!.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener { saveMessage() }
        }

        dialog!!.show()
    }

    private fun saveMessage() {
        dialog!!.dismiss()

        val input = messageDialogView!!.inflatedView.findViewById<View>(R.id.et_message_to_seller) as EditText
        val inputStr = input.text.toString()

        val remark = findViewById<View>(R.id.tv_message_to_seller) as TextView

        // Blank input clears the message and restores the hint text, so no stale remark is
        // submitted.
        if (ToastUtil.isEmpty(inputStr)) {
            message = ""
            remark.text = getStringById(R.string.message_to_seller_hint)
        } else {
            message = inputStr
            remark.text = inputStr
        }
    }

    override fun showOrder(goodsOrder: GoodsOrder) {
        orderNumber = goodsOrder.orderNo
        payment = goodsOrder.payment
        // Keeps the button disabled so the same red packet is not submitted again while the
        // success dialog is open.
        findViewById<TextView>(tv_commit).isEnabled = false

        // Tells EventBus subscribers that the red packet's state has changed.
        org.greenrobot.eventbus.EventBus.getDefault().post(HongbaoUpdate())

        DialogUtil.showOperateWithButtons(this, "已经成功使用红包下单购买商品", "下单成功", "查看订单", "知道了") {
            if (it) {
                val intent = Intent(this, OrderListActivity::class.java)
                intent.putExtra("KEY_ORDER_STATUS", 2)
                startActivity(intent)
            }
            // The screen closes whichever button is chosen. Only the positive choice opens the
            // order list first.
            finish()
        }

    }

    override fun showCheckInfo(orderCheckInfo: OrderCheckInfo) {
        // Setting init lets initDeliveryTime compute defaults from this data.
        this.orderCheckInfo = orderCheckInfo.apply { init = true; }

        val totalPrice = findViewById<View>(R.id.tv_total_price) as TextView
        val freight = findViewById<View>(R.id.tv_freight) as TextView
        val total = findViewById<View>(R.id.tv_total) as TextView
        val privilege = findViewById<View>(R.id.tv_privilege) as TextView

        totalPrice.text = String.format(" %s", ToastUtil.formatPrice(orderCheckInfo.totalFee))
        freight.text = String.format(" %s", ToastUtil.formatPrice(orderCheckInfo.postFee))
        privilege.text = String.format("- %s", ToastUtil.formatPrice(orderCheckInfo.discountFee))

        var spanText = SpannableString(String.format(getStringById(R.string.all_total) + ": %s", ToastUtil.formatPrice(orderCheckInfo.payment)))
        // Both spans cover only the first four characters of the formatted total text.
        spanText.setSpan(ForegroundColorSpan(resources.getColor(R.color.text_black)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(RelativeSizeSpan(0.8f), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        total.setText(spanText)

        // The default delivery time is recomputed each time new check info arrives.
        initDeliveryTime()

    }

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }


    override fun showAddresses(list: List<Address>) {
        if (list.isEmpty()) {
            findViewById<TextView>(tv_empty_address).visibility = View.VISIBLE
            findViewById<View>(layout_address_default).visibility = View.GONE
            findViewById<TextView>(tv_empty_address).setOnClickListener {
                val intent = Intent(this, AddressActivity::class.java)
                intent.putExtra("is_select", true)
                startActivityForResult(intent, 1001)
            }
        } else {
            findViewById<TextView>(tv_empty_address).visibility = View.GONE
            findViewById<View>(layout_address_default).visibility = View.VISIBLE
            val address = findNearestAddress(list)

            // If findNearestAddress matched nothing, the screen shows the same empty-address
            // prompt as for an empty list.
            if (address.userAddressId == 0) {
                findViewById<TextView>(tv_empty_address).visibility = View.VISIBLE
                findViewById<View>(layout_address_default).visibility = View.GONE
                findViewById<TextView>(tv_empty_address).setOnClickListener {
                    val intent = Intent(this, AddressActivity::class.java)
                    intent.putExtra("is_select", true)
                    startActivityForResult(intent, 1001)
                }
            } else {
                updateAddress(address)
            }

        }
    }

    override fun showStockResult(result: Boolean, address: Address) {
        if (!result) {
            ToastUtil.showToast(this, "仓库库存不足")
        }
        // The stock result alone decides whether submit is enabled.
        findViewById<TextView>(tv_commit).isEnabled = result
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 1001 is the request code used by every address-screen launch in this class. A
                // cancelled result or a missing selection leaves the current address unchanged.
                1001 -> {
                    val selected = intent?.getSerializableExtra("result_selected_address")
                    if (selected != null) {
                        updateAddress(selected as Address)
                        AnalyticsHelper.getInstance().trackEvent(this, "EVENT_ORDER_CONFIRM_CHANGE_ADDRESS")
                    }
                }
            }
        }
    }

}
