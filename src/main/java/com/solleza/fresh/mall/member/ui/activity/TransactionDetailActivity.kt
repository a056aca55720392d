/*
 * Loads the user's transaction records in one request and lists them, with each row showing a type
 * label, a description, a timestamp and a signed, coloured amount. The layout manager and adapter
 * are set only inside the success callback, so the list stays empty until data arrives.
 */
package com.solleza.fresh.mall.member.ui.activity

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.TransactionDetail
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.main.MallApi
import java.text.SimpleDateFormat
import java.util.Locale

class TransactionDetailActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_transction_detail
    }

    override fun getTitleText(): String? {
        return "交易明细"
    }

    override fun initData() {
        MallApi().getTransactionDetails(0, 100, object : ModelCallback<List<TransactionDetail>> {
            override fun onFailure(message: String) {
            }

            override fun onSuccess(data: List<TransactionDetail>) {

                // Maps the source code to a label, and any unrecognised source gets an empty
                // label; recharge rows leave out the order number that rows from every other
                // source add to their detail text.
                val bindData = { v: View, g: TransactionDetail ->
                    val label = when (g.source) {
                        "RECHARGE" -> "储值"
                        "RETURN" -> "返现"
                        "REFUND" -> "退款"
                        "SHOPPING" -> "购物"
                        else -> ""
                    }
                    v.findViewById<TextView>(R.id.tv_type).text = label
                    v.findViewById<TextView>(R.id.tv_detail).text = "" + label + "成功 " + if (g.source == "RECHARGE") "" else ("单号" + g.relationOrder)

                    val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    v.findViewById<TextView>(R.id.tv_time).text = df.format(g.createTime)

                    if (g.source == "SHOPPING") {
                        // Shopping rows are debits shown in green: any minus sign in the formatted
                        // amount is removed before a single one is added, so formatted values "-5"
                        // and "5" both display as "-5".
                        v.findViewById<TextView>(R.id.tv_price).setTextColor(resources.getColor(R.color.text_green))
                        v.findViewById<TextView>(R.id.tv_price).text = "-" + ToastUtil.formatPrice(g.amount).replace("-", "")
                    } else {
                        v.findViewById<TextView>(R.id.tv_price).setTextColor(resources.getColor(R.color.text_money_red))
                        // All other sources are credits shown in red with a plus prefix, and the
                        // formatted amount is used without stripping.
                        v.findViewById<TextView>(R.id.tv_price).text = "+" + ToastUtil.formatPrice(g.amount)

                    }

                }
                findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@TransactionDetailActivity, RecyclerView.VERTICAL, false)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = ItemAdapter(R.layout.item_transaction_detail, data, bindData)

            }
        })
    }
}
