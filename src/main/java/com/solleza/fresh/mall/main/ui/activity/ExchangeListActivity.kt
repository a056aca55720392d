/*
 * Shows the user's exchanged gift vouchers and lets a usable one be redeemed as a one-item order.
 * Each time the screen resumes, MallApi.getGifts is called with ExchangeListCallback, which
 * switches between the empty label and the RecyclerView and installs a fresh ItemAdapter that uses
 * bindGiftView as its row binder. bindGiftView fills one row from a Gift. Tapping a row's action
 * area copies the gift's goods into a single Cart and passes it to ConfirmOrderActivity together
 * with the gift code. The vertical layout manager is set once in initData, and each result only
 * swaps the adapter.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.Gift
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity
import com.solleza.fresh.mall.main.MallApi
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ExchangeListActivity : BaseActivity() {
    override fun initData() {
        findViewById<RecyclerView>(ViewIds.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    override fun getLayoutId(): Int = R.layout.activity_exchange_list

    override fun getTitleText(): String = "兑换记录"

    /**
     * Loading here rather than once means the list is fetched again whenever the user comes back
     * to this screen, for example after returning from ConfirmOrderActivity.
     */
    override fun onResume() {
        super.onResume()
        MallApi().getGifts(ExchangeListCallback(this))
    }

    /**
     * Nested rather than inner, so it reaches the activity only through the passed reference. It
     * can still call the private bindGiftView because Kotlin lets a nested class use its outer
     * class's private members.
     */
    class ExchangeListCallback(private val activity: ExchangeListActivity) : ModelCallback<List<Gift>> {
        override fun onFailure(message: String) {
            // failures leave the current list as it is
        }

        override fun onSuccess(list: List<Gift>) {
            // An empty result shows tv_empty and hides the list. A non-empty one does the reverse
            // and replaces the adapter, so the rows always reflect the latest fetch.
            if (list.isEmpty()) {
                activity.findViewById<TextView>(ViewIds.id.tv_empty).visibility = View.VISIBLE
                activity.findViewById<RecyclerView>(ViewIds.id.recyclerView).visibility = View.GONE
            } else {
                activity.findViewById<TextView>(ViewIds.id.tv_empty).visibility = View.GONE
                activity.findViewById<RecyclerView>(ViewIds.id.recyclerView).visibility = View.VISIBLE
                val adapter = ItemAdapter(R.layout.item_gift_exchange, list, { item, data -> activity.bindGiftView(item, data) }, null)
                activity.findViewById<RecyclerView>(ViewIds.id.recyclerView).adapter = adapter
            }
        }

    }


    /**
     * ItemAdapter calls this once per row. It writes the code, status views, name, validity range
     * and background, and attaches the action listener.
     */
    private fun bindGiftView(view: View, gift: Gift) {
        view.findViewById<TextView>(ViewIds.id.tv_no).text = "兑换码: ${gift.code}"
        // Status 1 and 2 show a label and hide the action area. Status 3 hides the label and shows
        // the action area. Any other value leaves these views as they are.
        when (gift.status) {
            1 -> {
                view.findViewById<TextView>(ViewIds.id.tv_status).visibility = View.VISIBLE
                view.findViewById<TextView>(ViewIds.id.tv_status).text = "已使用"
                view.findViewById<FrameLayout>(ViewIds.id.layout_action).visibility = View.GONE
            }
            2 -> {
                view.findViewById<TextView>(ViewIds.id.tv_status).visibility = View.VISIBLE
                view.findViewById<TextView>(ViewIds.id.tv_status).text = "已过期"
                view.findViewById<FrameLayout>(ViewIds.id.layout_action).visibility = View.GONE
            }
            3 -> {
                view.findViewById<TextView>(ViewIds.id.tv_status).visibility = View.GONE
                view.findViewById<FrameLayout>(ViewIds.id.layout_action).visibility = View.VISIBLE
            }
        }
        // The listener is attached whatever the status, but the when above hides the action area
        // for status 1 and 2, so those rows cannot be tapped through it.
        view.findViewById<FrameLayout>(ViewIds.id.layout_action).setOnClickListener {
            val intent = Intent(this, ConfirmOrderActivity::class.java)
            intent.putExtra("KEY_GIFT_NO", gift.code)
            // A goodsId of 0 is treated as an invalid voucher: a toast is shown and the intent
            // already prepared above is never started.
            if (gift.goods.goodsId == 0) {
                ToastUtil.showToast(this, "此礼券无效,请和客服确认")
            } else {
                // The voucher is ordered as a one-item cart. Quantity is fixed at 1 and the other
                // fields are copied from gift.goods, then passed under KEY_CART_GOODS alongside
                // KEY_GIFT_NO.
                val list = ArrayList<Cart>()
                val cart = Cart()
                cart.goodsNum = 1
                cart.goodsId = gift.goods.goodsId
                cart.goodsName = gift.goods.goodsName
                cart.picture = gift.goods.picture
                cart.currentPrice = gift.goods.currentPrice
                cart.attrSpec = gift.goods.attrSpec
                cart.presale = gift.goods.presale
                list.add(cart)
                intent.putExtra("KEY_CART_GOODS", list)
                startActivity(intent)
            }
        }
        view.findViewById<TextView>(ViewIds.id.tv_name).text = gift.name
        // Date reads beginDate and endDate as epoch milliseconds. Both ends are formatted in the
        // device locale, giving text of the form yyyy.MM.dd - yyyy.MM.dd.
        val format = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        view.findViewById<TextView>(ViewIds.id.tv_time).text = "${format.format(Date(gift.beginDate))} - ${format.format(Date(gift.endDate))}"
        // Only status 3 gets bg_gift_1. Status 1, status 2 and any unexpected value all fall
        // through to bg_gift_2.
        if (gift.status == 3) {
            view.findViewById<LinearLayout>(ViewIds.id.root).setBackgroundResource(R.mipmap.bg_gift_1)
        } else {
            view.findViewById<LinearLayout>(ViewIds.id.root).setBackgroundResource(R.mipmap.bg_gift_2)
        }
    }
}
