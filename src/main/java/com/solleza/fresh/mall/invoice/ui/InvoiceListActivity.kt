/*
 * Shows the invoice history as a vertical list. initData asks InvoiceRepository for the invoices,
 * and the nested callback builds an ItemAdapter whose binder calls fillInvoiceView for each row. A
 * failed load only shows the message as a toast, and the list then gets no adapter. Tapping a row
 * opens InvoiceDetailActivity for that invoice.
 */
package com.solleza.fresh.mall.invoice.ui

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Invoice
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.invoice.InvoiceRepository
import kotlinx.android.synthetic.main.activity_invoice_list.*
import java.text.SimpleDateFormat
import java.util.Locale

class InvoiceListActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_invoice_list

    override fun getTitleText(): String = "开票记录"

    override fun initData() {
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        InvoiceRepository().loadInvoices(InvoiceListActivity.InvoiceListCallback(this))
    }

    /**
     * This is a nested class rather than an inner one, so it reaches the screen only through the
     * activity it is given. The adapter is created only when data arrives, so the list stays empty
     * until a load succeeds.
     */
    private class InvoiceListCallback(private val activity: InvoiceListActivity) : ModelCallback<List<Invoice>> {

        override fun onSuccess(t: List<Invoice>) {
            val adapter = ItemAdapter(R.layout.item_invoice, t, { view, data ->
                activity.fillInvoiceView(view, data)
            }, null)
            activity.recyclerView.adapter = adapter
        }

        override fun onFailure(message: String) {
            ToastUtil.showToast(activity, message)

        }

    }

    /**
     * Binds one row. The click listener captures this row's invoice and sends it as the
     * KEY_INVOICE extra.
     */
    private fun fillInvoiceView(view: View, invoice: Invoice) {
        view.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
            val intent = Intent(this, InvoiceDetailActivity::class.java)
            intent.putExtra("KEY_INVOICE", invoice)
            startActivity(intent)
        }
        view.findViewById<TextView>(R.id.tv_price).text = ToastUtil.formatPrice(invoice.ticketAmount)
        val format = SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault())
        view.findViewById<TextView>(R.id.tv_time).text = format.format(invoice.ticketTime)
        // Status strings must match exactly. Each of the two handled statuses sets both the label
        // text and its colour.
        when (invoice.status) {
            "COMPLETE" -> {
                view.findViewById<TextView>(R.id.tv_status).text = "已开票"
                view.findViewById<TextView>(R.id.tv_status).setTextColor(resources.getColor(R.color.colorPrimary))
            }
            "WAITING" -> {
                view.findViewById<TextView>(R.id.tv_status).text = "等待开票"
                view.findViewById<TextView>(R.id.tv_status).setTextColor(resources.getColor(R.color.text_money_red))
            }
        }

    }

}
