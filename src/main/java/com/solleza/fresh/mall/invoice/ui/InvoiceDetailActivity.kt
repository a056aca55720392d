/*
 * Shows one invoice received as the "KEY_INVOICE" extra. Its status and ticket type select the
 * label texts, the status color and the visibility of the resend button and company block, and the
 * remaining fields are copied straight into views. The order count comes from the comma-separated
 * orderNo. The screen links to LinkOrderListActivity by ticket id and can ask InvoiceRepository to
 * resend the invoice, with the result shown as a toast.
 */
package com.solleza.fresh.mall.invoice.ui

import android.content.Intent
import android.view.View
import com.solleza.common.callback.ActionCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Invoice
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.invoice.InvoiceRepository
import kotlinx.android.synthetic.main.activity_invoice_detail.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InvoiceDetailActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_invoice_detail

    override fun getTitleText(): String = "开票详情"

    override fun initData() {
        val invoice: Invoice = intent.getSerializableExtra("KEY_INVOICE") as Invoice
        // One formatter serves both the completion and application times, which go through
        // Date(long) as epoch milliseconds and appear in the device's default locale and time
        // zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // RESEND and COMPLETE render identically and both reveal tv_resend. Any other status
        // leaves tv_status and the button as the layout defines them.
        when (invoice.status) {
            "RESEND" -> {
                tv_status.text = "已开票 ${format.format(Date(invoice.completeTime))}"
                tv_status.setTextColor(resources.getColor(R.color.colorPrimary))
                tv_resend.visibility = View.VISIBLE
            }
            "COMPLETE" -> {
                tv_status.text = "已开票 ${format.format(Date(invoice.completeTime))}"
                tv_status.setTextColor(resources.getColor(R.color.colorPrimary))
                tv_resend.visibility = View.VISIBLE
            }
            "WAITING" -> {
                tv_status.text = "等待开票"
                tv_status.setTextColor(resources.getColor(R.color.text_money_red))
            }
        }
        // Any value besides the three named types falls to the else branch, which shows the
        // company block like the business types.
        when (invoice.ticketType) {
            "PERSONAL" -> {
                tv_type.text = "个人"
                layout_company_info.visibility = View.GONE
            }
            "ENTERPRISE" -> {
                tv_type.text = "公司"
                layout_company_info.visibility = View.VISIBLE
            }
            "INSTITUTION" -> {
                tv_type.text = "机关事业单位"
                layout_company_info.visibility = View.VISIBLE
            }
            else -> {
                tv_type.text = "其他"
                layout_company_info.visibility = View.VISIBLE
            }
        }
        tv_email.text = invoice.email
        tv_title.text = invoice.title
        tv_phone.text = invoice.phone
        tv_tax_no.text = invoice.taxNo
        tv_address.text = invoice.address
        tv_bank_name.text = invoice.bankName
        tv_bank_account.text = invoice.bankNo
        tv_time.text = invoice.rangeTime

        // The count is the number of comma-separated parts, so "A,B" shows 2. A value with no
        // comma, even an empty one, still counts as 1.
        val list = invoice.orderNo.split(",")
        tv_num.text = "${list.size} 个订单"
        tv_apply_time.text = format.format(Date(invoice.ticketTime))
        tv_price.text = ToastUtil.formatPrice(invoice.ticketAmount)
        layout_link_order.setOnClickListener {
            val intent = Intent(this, LinkOrderListActivity::class.java)
            // Only the ticket id is passed on, under KEY_INVOICE_ID.
            intent.putExtra("KEY_INVOICE_ID", invoice.ticketId)
            startActivity(intent)
        }
        tv_resend.setOnClickListener {
            // Each tap sends a new resend request for this ticket id. Both outcomes only show a
            // toast and leave the screen open.
            InvoiceRepository().resendInvoice(invoice.ticketId, object : ActionCallback {
                override fun onSuccess() {
                    ToastUtil.showToast(this@InvoiceDetailActivity, "已重发电子发票到您邮箱,请注意查收")
                }

                override fun onFailure(message: String) {
                    ToastUtil.showToast(this@InvoiceDetailActivity, message)
                }

            })
        }
    }

    companion object
}
