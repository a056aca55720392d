/*
 * A BaseAdapter that feeds FlowTagLayout from a list that only grows. It also answers the layout's
 * PositionChecker through isEvenPosition. Only String items get their text and a click handler;
 * items of any other type come back as a blank tag_item view.
 */
package com.solleza.fresh.mall.goods.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.solleza.common.widget.flowtag.FlowTagLayout
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R as ViewIds

class TagAdapter<T>(private val mContext: Context) : BaseAdapter(), FlowTagLayout.PositionChecker {
    private val items: ArrayList<T> = ArrayList()
    internal var listener: OnTagClickListener? = null

    fun setListener(listener: OnTagClickListener) {
        this.listener = listener
    }

    /**
     * Appends to the existing items, so calling it twice with the same list shows each tag twice.
     */
    fun addItems(datas: List<T>) {
        items.addAll(datas)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): T = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Positions are zero-based, so 0, 2 and 4 count as even.
     */
    override fun isEvenPosition(position: Int): Boolean = position % 2 == 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(mContext).inflate(R.layout.tag_item, null)
        val item = items[position]
        if (item is String) {
            view.findViewById<TextView>(ViewIds.id.tv_tag).text = item
            // The click passes the tag string to the listener if one is set; with no listener,
            // clicks do nothing.
            view.findViewById<TextView>(ViewIds.id.tv_tag).setOnClickListener {
                listener?.onTagClick(item)
            }
        }

        return view
    }


    interface OnTagClickListener {
        fun onTagClick(tag: String)
    }
}
