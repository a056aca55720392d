/*
 * Builds an invoice request for the orders passed in under "KEY_ORDERS", showing their summed
 * payment as the amount. The four title-type views act as one radio group, and their isChecked
 * flags are the shared state that showTypeMarkers, onCommitClick, fillInvoiceView and
 * getTicketType all read. On commit the form is checked, and a confirmation dialog is filled from
 * the current field values. Confirming sends the fields and orders through InvoiceRepository.
 * Success finishes the screen, while failure leaves it open.
 */
package com.solleza.fresh.mall.invoice.ui

import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.callback.ActionCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.invoice.InvoiceRepository
import kotlinx.android.synthetic.main.activity_create_invoice.*

class CreateInvoiceActivity : BaseActivity() {
    // Replaced in initData by the list from the intent, then handed unchanged to submitInvoice.
    private var orders: ArrayList<GoodsOrder> = ArrayList()
    override fun getLayoutId(): Int = R.layout.activity_create_invoice

    override fun initData() {
        // Throws if the extra is absent, since a null result can't be cast to the non-null list
        // type.
        orders = intent.getSerializableExtra("KEY_ORDERS") as ArrayList<GoodsOrder>
        tv_commit.setOnClickListener { onCommitClick() }
        // Each of the four listeners checks its own view and unchecks the other three, so after
        // any click exactly one type is checked. Only the personal option hides the company info
        // block.
        tv_type_personal.setOnClickListener {
            tv_type_personal.isChecked = true
            tv_type_company.isChecked = false
            tv_type_institution.isChecked = false
            tv_type_other.isChecked = false
            layout_company_info.visibility = View.GONE
            // Called after the flags change, because showTypeMarkers picks each drawable from the
            // current isChecked value.
            showTypeMarkers()
        }
        tv_type_company.setOnClickListener {
            tv_type_company.isChecked = true
            tv_type_personal.isChecked = false
            tv_type_institution.isChecked = false
            tv_type_other.isChecked = false
            layout_company_info.visibility = View.VISIBLE
            showTypeMarkers()
        }
        tv_type_institution.setOnClickListener {
            tv_type_institution.isChecked = true
            tv_type_personal.isChecked = false
            tv_type_company.isChecked = false
            tv_type_other.isChecked = false
            layout_company_info.visibility = View.VISIBLE
            showTypeMarkers()
        }
        tv_type_other.setOnClickListener {
            tv_type_other.isChecked = true
            tv_type_personal.isChecked = false
            tv_type_company.isChecked = false
            tv_type_institution.isChecked = false
            layout_company_info.visibility = View.VISIBLE
            showTypeMarkers()
        }
        // The total starts at "0", so an empty order list shows a zero amount. Each payment is
        // added as a string through ToastUtil.add.
        var payTotal = "0"
        orders.forEach {
            payTotal = ToastUtil.add(payTotal, it.payment)
        }
        // The summed string is formatted once here; fillInvoiceView later copies this displayed
        // text into the dialog rather than recomputing it.
        tv_invoice_payment.text = ToastUtil.formatPrice(payTotal)
    }

    override fun getTitleText(): String = "开具发票"

    // Shows the selected or unselected marker on each title type option.
    private fun showTypeMarkers() {
        // Bounds are set on both drawables because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, expects them already set.
        val normal = resources.getDrawable(R.mipmap.ic_unselected)
        val select = resources.getDrawable(R.mipmap.ic_selected)
        normal.setBounds(0, 0, normal.minimumWidth, normal.minimumHeight)
        select.setBounds(0, 0, select.minimumWidth, select.minimumHeight)
        tv_type_personal.setCompoundDrawables(if (tv_type_personal.isChecked) select else normal, null, null, null)
        tv_type_company.setCompoundDrawables(if (tv_type_company.isChecked) select else normal, null, null, null)
        tv_type_institution.setCompoundDrawables(if (tv_type_institution.isChecked) select else normal, null, null, null)
        tv_type_other.setCompoundDrawables(if (tv_type_other.isChecked) select else normal, null, null, null)
    }

    // Title, phone and email are checked in that order, and the first empty one stops the commit
    // with a toast. A tax number is required only when the company type is checked.
    private fun onCommitClick() {
        if (et_title.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写发票抬头")
            return
        }
        if (et_phone.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写联系电话")
            return
        }
        if (et_email.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请填写电子邮箱")
            return
        }
        if (tv_type_company.isChecked) {
            if (et_tax_no.text.toString().isEmpty()) {
                ToastUtil.showToast(this, "请填写企业税号")
                return
            }
        }
        // The tv_ok listener calls submitInvoice and then dismisses the dialog at once. The
        // outcome is reported only by the toasts in its ActionCallback.
        val layout = ViewHolder(R.layout.dialog_check_invoice)
        val dialog = DialogPlus.newDialog(this).setContentHolder(layout)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.white_corner_dialog_bg)
                .create()
        layout.inflatedView.let {
            fillInvoiceView(it)
        }
        layout.inflatedView.findViewById<View>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
        layout.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                submitInvoice()
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    // Any state other than personal, including none checked, takes the else branch and shows the
    // company block. The tax number is always copied there, even when empty. Address and bank
    // fields are copied only when non-empty, so empty ones keep the dialog layout's own text.
    private fun fillInvoiceView(it: View) {
        (it.findViewById<View>(R.id.tv_title) as TextView).text = et_title.text.toString()
        (it.findViewById<View>(R.id.tv_phone) as TextView).text = et_phone.text.toString()
        (it.findViewById<View>(R.id.tv_email) as TextView).text = et_email.text.toString()
        (it.findViewById<View>(R.id.tv_price) as TextView).text = tv_invoice_payment.text
        if (tv_type_personal.isChecked) {
            (it.findViewById<View>(R.id.tv_title_type) as TextView).text = "个人"
        } else {
            if (tv_type_company.isChecked) {
                (it.findViewById<View>(R.id.tv_title_type) as TextView).text = "公司"
            }
            if (tv_type_institution.isChecked) {
                (it.findViewById<View>(R.id.tv_title_type) as TextView).text = "机关事业单位"
            }
            if (tv_type_other.isChecked) {
                (it.findViewById<View>(R.id.tv_title_type) as TextView).text = "其他"
            }
            it.findViewById<View>(R.id.layout_company_info).visibility = View.VISIBLE
            (it.findViewById<View>(R.id.tv_tax_no) as TextView).text = et_tax_no.text.toString()
            if (et_company_address.text.toString().isNotEmpty()) {
                (it.findViewById<View>(R.id.tv_company_address) as TextView).text = et_company_address.text.toString()
            }
            if (et_bank_name.text.toString().isNotEmpty()) {
                (it.findViewById<View>(R.id.tv_bank_name) as TextView).text = et_bank_name.text.toString()
            }
            if (et_bank_account.text.toString().isNotEmpty()) {
                (it.findViewById<View>(R.id.tv_bank_account) as TextView).text = et_bank_account.text.toString()
            }
        }
    }

    // Tests the options in a fixed order and maps the checked one to the string sent to the
    // server. It returns PERSONAL when nothing is checked, for example before any type was tapped.
    private fun getTicketType(): String {
        return when {
            tv_type_personal.isChecked -> "PERSONAL"
            tv_type_company.isChecked -> "ENTERPRISE"
            tv_type_institution.isChecked -> "INSTITUTION"
            tv_type_other.isChecked -> "OTHER"
            else -> "PERSONAL"
        }
    }

    // Every text field is sent whatever the type. For example, a personal request still carries
    // any tax number or bank data typed earlier. Failure toasts the server message and keeps the
    // form, so the user can resubmit.
    private fun submitInvoice() {
        InvoiceRepository().submitInvoice(getTicketType(), et_title.text.toString(),
                et_phone.text.toString(), et_email.text.toString(), et_tax_no.text.toString(),
                et_company_address.text.toString(), et_bank_name.text.toString(),
                et_bank_account.text.toString(), orders, object : ActionCallback {
            override fun onSuccess() {
                ToastUtil.showToast(this@CreateInvoiceActivity, "已成功提交开票申请")
                finish()
            }

            override fun onFailure(message: String) {
                ToastUtil.showToast(this@CreateInvoiceActivity, message)
            }
        })
    }

    companion object
}
