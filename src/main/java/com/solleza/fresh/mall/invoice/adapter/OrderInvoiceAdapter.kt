/*
 * Shows orders in a RecyclerView with sticky date headers and lets the user tick them. Selection
 * lives on each GoodsOrder's select flag, so the items list holds all selection state: a row tap
 * flips one flag, selectAll sets them all, and selectedOrders reads them back. After every change
 * the adapter counts the flags and calls the OnSelectChangedListener with the count and whether
 * every item is selected. Headers are grouped by each order's index4Invoice and titled from the
 * dates list. updateData swaps both lists and redraws.
 */
package com.solleza.fresh.mall.invoice.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.common.helper.ImageLoadUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OrderInvoiceAdapter(private val listener: OnSelectChangedListener, private val context: Context, private var dates: List<String>, private var items: List<GoodsOrder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    init {
        init()
    }

    private fun init() {

    }


    /**
     * Walks every item on each call. Its result is compared with items.size to decide the isAll
     * flag.
     */
    private fun countSelected(): Int {
        var cnt = 0
        for (entity in items) {
            cnt = if (entity.select) {
                cnt + 1
            } else {
                cnt
            }
        }
        return cnt
    }

    private fun indexAt(i: Int): Int {
        val item = items[i]
        return item.index4Invoice
    }

    // Header id used to group orders under their date header
    override fun getHeaderId(position: Int): Long {
        // Adjacent orders with the same index4Invoice share one sticky header, so ids 0, 0, 1 give
        // two headers.
        return indexAt(position).toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_state_city_header, parent, false)
        return HeaderViewHolder(itemView)
    }

    fun createOrderViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_order_4_invoice, parent, false)
        return OrderViewHolder(itemView)
    }

    /**
     * Builds a fresh list on each read, in the adapter's item order, holding the same GoodsOrder
     * objects rather than copies.
     */
    val selectedOrders: ArrayList<GoodsOrder>
        get() {
            val list = ArrayList<GoodsOrder>()
            for (order in items) {
                if (order.select) {
                    list.add(order)
                }
            }
            return list
        }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val headerViewHolder = holder as HeaderViewHolder
        // The title is read from dates by the position argument, so dates needs an entry at every
        // position this is called with.
        headerViewHolder.titleView.text = dates.get(position)
    }

    fun bindOrderViewHolder(holder: OrderViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        val item = items.get(position)
        // createTime is read as milliseconds since the epoch, as Date(long) expects, and shown as
        // year.month.day in the device locale.
        val simpleDateFormat = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        // The row itself gets a listener that does nothing; only the select icon toggles
        // selection.
        holder.layout.setOnClickListener(NoOpClickListener)
        val orderNo = "订单号:" + item.orderNo
        val orderNoSpan = SpannableString(orderNo)
        // The prefix 订单号: is four characters long. The span from index 3 colors the colon and the
        // order number text_black, and the first three label characters keep the layout's color.
        orderNoSpan.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.text_black)), 3, orderNo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.orderNoView.text = orderNoSpan;

        holder.timeView.text = simpleDateFormat.format(Date(item.createTime))
        // select
        if (item.select) {
            holder.selectView.setImageResource(R.mipmap.ic_selected)
        } else {
            holder.selectView.setImageResource(R.mipmap.ic_unselected)
        }
        // Flips the flag on the bound item and swaps the icon in place without notifying the
        // adapter, then reports the new count. For example, with 3 items of which 2 are selected,
        // ticking the third reports (3, true).
        holder.selectView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (item.select) {
                    item.select = false
                    holder.selectView.setImageResource(R.mipmap.ic_unselected)
                } else {
                    item.select = true
                    holder.selectView.setImageResource(R.mipmap.ic_selected)
                }
                val selectedSize = countSelected()
                listener.onSelectionChanged(selectedSize, if (selectedSize == items.size) true else false)
            }
        })
        holder.goodsNumView.text = "共${item.itemList.size}件商品"
        // Index 3 falls just after "可开:", so the span colors the space and the formatted payment
        // black and enlarges them 1.3 times.
        val price = "可开: ${ToastUtil.formatPrice(item.payment)}"
        val priceSpan = SpannableString(price)
        priceSpan.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.text_black)), 3, price.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        priceSpan.setSpan(RelativeSizeSpan(1.3f), 3, price.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.priceView.text = priceSpan
        // The second picture shows only for orders with two or more goods. The first always loads
        // from itemList[0], so each order needs at least one goods entry, and context must be an
        // Activity for both casts.
        if (item.itemList.size > 1) {
            holder.pic2View.visibility = View.VISIBLE
            val imgUrl = item.itemList.get(1).goodsPic
            ImageLoadUtils.loadImageOrPlaceholder(imgUrl, holder.pic2View, context as Activity)
        } else {
            holder.pic2View.visibility = View.GONE
        }
        val imgUrl = item.itemList.get(0).goodsPic
        ImageLoadUtils.loadImageOrPlaceholder(imgUrl, holder.pic1View, context as Activity)

    }

    /**
     * Replaces both lists together and redraws every row and header, because header ids and titles
     * both come from them.
     */
    fun updateData(dates: List<String>, items: List<GoodsOrder>) {
        this.dates = dates
        this.items = items
        notifyDataSetChanged()
    }

    internal class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView

        init {
            titleView = itemView.findViewById(R.id.tv_header) as TextView
        }
    }

    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: View
        val orderNoView: TextView
        val timeView: TextView
        val pic1View: ImageView
        val pic2View: ImageView
        val selectView: ImageView
        val goodsNumView: TextView
        val priceView: TextView

        init {
            layout = itemView.findViewById(R.id.layout_order)
            orderNoView = itemView.findViewById(R.id.tv_order_no) as TextView
            timeView = itemView.findViewById(R.id.tv_time) as TextView
            pic1View = itemView.findViewById(R.id.iv_pic_1) as ImageView
            pic2View = itemView.findViewById(R.id.iv_pic_2) as ImageView
            selectView = itemView.findViewById(R.id.iv_select) as ImageView
            goodsNumView = itemView.findViewById(R.id.tv_goods_num) as TextView
            priceView = itemView.findViewById(R.id.tv_goods_price) as TextView
        }

    }

    fun selectAll(allSelected: Boolean) {
        for (o in items) {
            // The argument is the current all-selected state and is inverted: true clears every
            // flag and false sets them all. With 4 items, selectAll(false) reports (4, true) and
            // selectAll(true) reports (0, false).
            o.select = !allSelected
        }
        val selectedSize = countSelected()
        listener.onSelectionChanged(selectedSize, if (selectedSize == items.size) true else false)
        // Rebinding all rows is needed here because, unlike a single tap, this path does not
        // update the icons directly.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    //***************  Adapter Impl
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // There is only one row type, so viewType is ignored and every row is an OrderViewHolder,
        // which onBindViewHolder casts back to.
        return createOrderViewHolder(group, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindOrderViewHolder(holder as OrderViewHolder, position)
    }

    //***************  Adapter Impl

    private object NoOpClickListener : View.OnClickListener {
        /**
         * Shared singleton that gives rows a click listener with no effect.
         */
        override fun onClick(v: View) {

        }
    }

    interface OnSelectChangedListener {
        public fun onSelectionChanged(selectedSize: Int, isAll: Boolean)
    }

    companion object {
    }
}
