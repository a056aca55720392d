/*
 * Lets the user pick one of five refund reasons, or type one for the fifth, and then cancels the
 * order with that reason. initData reads the order from the starting intent, shows its payment and
 * wires each reason view to selectReason, which leaves only the tapped reason checked. commit
 * reads the checked reason and sends it with the order number through OrderModel. On success it
 * returns RESULT_OK with a success extra to the caller and closes; on failure it shows the error
 * as a toast and stays open.
 */
package com.solleza.fresh.mall.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.AppCompatCheckedTextView
import android.widget.EditText
import android.widget.TextView

import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id.et_other_reason
import com.solleza.fresh.mall.R.id.tv_commit
import com.solleza.fresh.mall.R.id.tv_price
import com.solleza.fresh.mall.R.id.tv_reason_1
import com.solleza.fresh.mall.R.id.tv_reason_2
import com.solleza.fresh.mall.R.id.tv_reason_3
import com.solleza.fresh.mall.R.id.tv_reason_4
import com.solleza.fresh.mall.R.id.tv_reason_5
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.order.OrderModel

class ApplyRefundActivity : BaseActivity() {

    companion object

    /**
     * Holds the five reason views in order 1 to 5; selectReason and commit only walk this list, so
     * a reason view not added here is neither cleared nor read.
     */
    private val reasonViews = ArrayList<AppCompatCheckedTextView>()

    private var order = GoodsOrder()

    override fun getLayoutId(): Int {
        return R.layout.activity_apply_refund
    }

    override fun getTitleText(): String {
        return "申请退款"
    }

    /**
     * Clears every reason in reasonViews, giving it the unselected icon on the right and
     * unchecking it, then checks the tapped one with the selected icon. The bounds are set because
     * setCompoundDrawables draws a drawable by its bounds.
     */
    private fun selectReason(tv_reason: AppCompatCheckedTextView) {
        val unselectedIcon = resources
                .getDrawable(R.mipmap.ic_unselected)
        unselectedIcon.setBounds(0, 0, unselectedIcon.minimumWidth, unselectedIcon.minimumHeight)
        val selectedIcon = resources.getDrawable(R.mipmap.ic_selected)
        selectedIcon.setBounds(0, 0, selectedIcon.minimumWidth, selectedIcon.minimumHeight)
        for (tv in reasonViews) {
            tv.setCompoundDrawables(null, null, unselectedIcon, null)
            tv.isChecked = false
        }
        tv_reason.setCompoundDrawables(null, null, selectedIcon, null)
        tv_reason.isChecked = true
    }

    private fun commit() {
        var reason: String = ""
        // Takes the text of the checked view; since selectReason leaves only the tapped view
        // checked, at most one label is read after any tap.
        for (tv in reasonViews) {
            if (tv.isChecked) {
                reason = tv.getText().toString()
            }
        }
        // The fifth reason needs typed text: with the field empty, a toast shows and nothing is
        // sent. Otherwise the typed text replaces the label text taken above.
        if (findViewById<AppCompatCheckedTextView>(tv_reason_5).isChecked && findViewById<EditText>(et_other_reason).text.length == 0) {
            ToastUtil.showToast(this, "请填写具体退款原因")
            return
        }
        if (findViewById<AppCompatCheckedTextView>(tv_reason_5).isChecked) reason = findViewById<EditText>(et_other_reason).text.toString()
        val orderNo = order.orderNo

        OrderModel().cancelOrder(orderNo, reason, object : ModelCallback<String> {
            override fun onSuccess(data: String?) {
                val intent = Intent()
                intent.putExtra("KEY_RESULT_APPLY_REFUND", "SUCCESS")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            override fun onFailure(errorMsg: String?) {
                ToastUtil.showToast(this@ApplyRefundActivity, errorMsg)
            }
        })
    }

    override fun initData() {

        // The order must arrive under KEY_ORDER; its payment is shown here and its orderNo is what
        // commit sends.
        order = intent.getSerializableExtra("KEY_ORDER") as GoodsOrder
        findViewById<TextView>(tv_price).text = ToastUtil.formatPrice(order.payment)
        findViewById<AppCompatCheckedTextView>(tv_reason_1).setOnClickListener { selectReason(findViewById(tv_reason_1)) }
        findViewById<AppCompatCheckedTextView>(tv_reason_2).setOnClickListener { selectReason(findViewById(tv_reason_2)) }
        findViewById<AppCompatCheckedTextView>(tv_reason_3).setOnClickListener { selectReason(findViewById(tv_reason_3)) }
        findViewById<AppCompatCheckedTextView>(tv_reason_4).setOnClickListener { selectReason(findViewById(tv_reason_4)) }
        findViewById<AppCompatCheckedTextView>(tv_reason_5).setOnClickListener { selectReason(findViewById(tv_reason_5)) }
        reasonViews.add(findViewById(tv_reason_1))
        reasonViews.add(findViewById(tv_reason_2))
        reasonViews.add(findViewById(tv_reason_3))
        reasonViews.add(findViewById(tv_reason_4))
        reasonViews.add(findViewById(tv_reason_5))

        findViewById<TextView>(tv_commit).setOnClickListener { commit() }
    }
}
