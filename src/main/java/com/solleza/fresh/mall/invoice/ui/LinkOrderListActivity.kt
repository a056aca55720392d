/*
 * Lists the orders linked to one invoice. initData reads the invoice id from the launching intent
 * and asks InvoiceRepository for that invoice's orders. On success, the nested callback attaches a
 * vertical layout manager and an ItemAdapter that binds each row through fillOrderView. A failure
 * is shown as a toast, and no list appears. Tapping a row opens OrderDetailActivity for that
 * order's number.
 */
package com.solleza.fresh.mall.invoice.ui

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.invoice.InvoiceRepository
import com.solleza.fresh.mall.order.ui.activity.OrderDetailActivity
import kotlinx.android.synthetic.main.activity_invoice_link_order_list.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LinkOrderListActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_invoice_link_order_list

    override fun getTitleText(): String = "相关订单"

    override fun initData() {
        // Falls back to 0 when the launcher gave no KEY_INVOICE_ID, and that value is passed to
        // the repository unchanged.
        val invoiceId = intent.getIntExtra("KEY_INVOICE_ID", 0)
        InvoiceRepository().loadTicketOrders(invoiceId, LinkOrderListActivity.LinkOrderListCallback(this))
    }

    private class LinkOrderListCallback(private val activity: LinkOrderListActivity) : ModelCallback<List<GoodsOrder>> {

        override fun onSuccess(orders: List<GoodsOrder>) {
            val adapter = ItemAdapter(R.layout.item_order_4_invoice, orders, { view, data ->
                activity.fillOrderView(view, data)
            }, null)
            // The layout manager is attached together with the adapter, and only after a
            // successful load.
            activity.recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            activity.recyclerView.adapter = adapter
        }

        override fun onFailure(message: String) {
            ToastUtil.showToast(activity, message)

        }

    }

    /**
     * Fills one row with the order number, creation date, item count, payment and up to two
     * product pictures.
     */
    private fun fillOrderView(view: View, order: GoodsOrder) {
        val format = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        view.findViewById<TextView>(R.id.tv_order_no).text = order.orderNo
        // createTime goes through Date(Long), so it is read as milliseconds since the epoch. The
        // pattern prints the day without the time.
        view.findViewById<TextView>(R.id.tv_time).text = format.format(Date(order.createTime))
        view.findViewById<ImageView>(R.id.iv_select).visibility = View.GONE
        view.findViewById<TextView>(R.id.tv_goods_num).text = "共" + order.itemList.size + "件商品"
        view.findViewById<TextView>(R.id.tv_goods_price).text = "" + ToastUtil.formatPrice(order.payment)
        // There are two picture slots. The second is shown only for orders with two or more items:
        // a 3-item order shows items 0 and 1, while a 1-item order hides iv_pic_2. The first slot
        // always loads item 0.
        if (order.itemList.size > 1) {
            view.findViewById<ImageView>(R.id.iv_pic_2).visibility = View.VISIBLE
            ImageLoadUtils.loadImageOrPlaceholder(order.itemList[1].goodsPic, view.findViewById(R.id.iv_pic_2), this@LinkOrderListActivity)
        } else {
            view.findViewById<ImageView>(R.id.iv_pic_2).visibility = View.GONE
        }
        ImageLoadUtils.loadImageOrPlaceholder(order.itemList[0].goodsPic, view.findViewById(R.id.iv_pic_1), this@LinkOrderListActivity)
        // OrderDetailActivity receives the order number, not the whole order, under
        // EXTRA_KEY_USER_ORDER_NO.
        view.findViewById<RelativeLayout>(R.id.layout_order).setOnClickListener {
            val intent = Intent(this, OrderDetailActivity::class.java)
            intent.putExtra("EXTRA_KEY_USER_ORDER_NO", order.orderNo)
            startActivity(intent)
        }
    }

    companion object

}
