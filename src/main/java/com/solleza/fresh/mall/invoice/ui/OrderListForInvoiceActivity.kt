/*
 * Lets the user pick orders to invoice from a date-grouped list with sticky date headers. The data
 * is reloaded from InvoiceRepository on every onResume and flattened in showOrderGroups. It is
 * then handed to one OrderInvoiceAdapter, which is created on the first load and updated on later
 * ones. The adapter reports selection back through onSelectionChanged, which drives the submit
 * button and the select-all icon. Tapping tv_selected_num toggles select-all, tapping
 * tv_cart_operate opens CreateInvoiceActivity with the selected orders, and the title-bar action
 * opens the invoice history.
 */
package com.solleza.fresh.mall.invoice.ui

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.OrderGroup4Invoice
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.invoice.InvoiceRepository
import com.solleza.fresh.mall.invoice.adapter.OrderInvoiceAdapter
import kotlinx.android.synthetic.main.activity_order_list_4_invoice.*

class OrderListForInvoiceActivity : BaseActivity(), OrderInvoiceAdapter.OnSelectChangedListener {

    // Becomes true after the first non-empty load. It decides whether showOrderGroups creates the
    // adapter or updates it, and toggleSelectAll does nothing while it is false.
    private var loaded = false

    private lateinit var adapter: OrderInvoiceAdapter

    override fun getLayoutId(): Int = R.layout.activity_order_list_4_invoice

    override fun getTitleText(): String = "选择开票订单"

    override fun initData() {
        actionTextView.text = "开票记录"
        actionTextView.visibility = View.VISIBLE
        actionTextView.setOnClickListener {
            val intent = Intent(this@OrderListForInvoiceActivity, InvoiceListActivity::class.java)
            startActivity(intent)
        }
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        tv_cart_operate.setOnClickListener { openCreateInvoice() }
        tv_selected_num.setOnClickListener { toggleSelectAll() }
    }

    // Loading here rather than in initData refreshes the list each time the screen comes back to
    // the front, such as after returning from CreateInvoiceActivity.
    override fun onResume() {
        super.onResume()
        InvoiceRepository().loadOrderGroups(object : ModelCallback<List<OrderGroup4Invoice>> {

            override fun onSuccess(list: List<OrderGroup4Invoice>) {
                // A new list has nothing selected.
                tv_cart_operate.isEnabled = false
                if (list.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    tv_empty.visibility = View.VISIBLE
                    tv_selected_num.isEnabled = false
                } else {
                    recyclerView.visibility = View.VISIBLE
                    tv_empty.visibility = View.GONE
                    showOrderGroups(list)
                }
            }

            override fun onFailure(message: String) {
                ToastUtil.showToast(this@OrderListForInvoiceActivity, message)

            }

        })
    }

    // Flattens the groups into two parallel lists with one entry per order. index4Invoice gets the
    // group's position, not the order's: groups A (2 orders) and B (1 order) give indices 0, 0, 1
    // and dates A, A, B.
    private fun showOrderGroups(list: List<OrderGroup4Invoice>) {
        val selectedList = ArrayList<GoodsOrder>()
        val dateList = ArrayList<String>()

        var position = 0
        for (group in list) {
            for (order in group.orderList) {
                order.index4Invoice = position
                selectedList.add(order)
                dateList.add(group.dateStr)
            }
            position++
        }
        // The decoration and the observer are added only once, because adding them again on each
        // reload would draw a second set of headers.
        if (!loaded) {
            adapter = OrderInvoiceAdapter(this, this@OrderListForInvoiceActivity, dateList, selectedList)
            val decoration = StickyRecyclerHeadersDecoration(adapter)
            adapter.registerAdapterDataObserver(DecorationRefreshObserver(decoration))
            recyclerView.adapter = adapter
            recyclerView.addItemDecoration(decoration)
        } else {
            adapter.updateData(dateList, selectedList)
        }
        loaded = true
        // Each reload resets the select-all control to unchecked, with the unselected icon.
        val drawable = resources.getDrawable(R.mipmap.ic_unselected)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tv_selected_num.setCompoundDrawables(drawable, null, null, null)
        tv_selected_num.isChecked = false
    }

    // StickyRecyclerHeadersDecoration caches its header views, so a full data change must
    // invalidate them. Only onChanged, the full-change notification, is handled here.
    private class DecorationRefreshObserver(private val decoration: StickyRecyclerHeadersDecoration) : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            decoration.invalidateHeaders()
        }
    }


    // The icon is picked for the state after the flip, and then isChecked is flipped, so the icon
    // and the flag agree. The adapter receives the value from before the flip.
    private fun toggleSelectAll() {
        if (loaded) {
            adapter.selectAll(tv_selected_num.isChecked)
            val drawable = resources.getDrawable(if (!tv_selected_num.isChecked) R.mipmap.ic_selected else R.mipmap.ic_unselected)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tv_selected_num.setCompoundDrawables(drawable, null, null, null)
            tv_selected_num.isChecked = !tv_selected_num.isChecked
        }
    }

    private fun openCreateInvoice() {
        // Each reload disables this button, and only onSelectionChanged enables it again, once the
        // count is above zero.
        val list = adapter.selectedOrders
        val intent = Intent(this, CreateInvoiceActivity::class.java)
        intent.putExtra("KEY_ORDERS", list)
        startActivity(intent)
    }

    // Called by the adapter. It updates the icon but leaves tv_selected_num.isChecked as it is.
    override fun onSelectionChanged(count: Int, selectAll: Boolean) {
        tv_cart_operate.isEnabled = count > 0
        val drawable = resources.getDrawable(if (selectAll) R.mipmap.ic_selected else R.mipmap.ic_unselected)
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        tv_selected_num.setCompoundDrawables(drawable, null, null, null)
    }
}
