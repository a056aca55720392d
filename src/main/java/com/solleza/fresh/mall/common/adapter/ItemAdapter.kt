/*
 * A RecyclerView adapter that shows every item with one layout. Each holder inflates layoutId and
 * hands its view and item to the refreshData lambda, so all binding lives with the caller. items
 * can be replaced only through setItems, which rebinds the whole list.
 */
package com.solleza.fresh.mall.common.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class ItemAdapter<T>(
        private val layoutId: Int,
        items: List<T>,
        private val refreshData: (View, T) -> Unit,
        private val callback: ((Any?) -> Unit)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ItemViewHolder<T>(
            itemView: View,
            private val refreshData: (View, T) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: T) {
            refreshData.invoke(itemView, item)
        }

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. An override must still
     * return an ItemViewHolder, since onBindViewHolder casts to it.
     */
    open fun createHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<T> {
        val view = LayoutInflater.from(parent.context)
                .inflate(layoutId, parent, false)
        return ItemViewHolder(view, refreshData)
    }

    var items: List<T> = items
        private set

    open fun bindHolder(holder: ItemViewHolder<in T>, position: Int) {
        holder.bind(items[position])
    }

    /**
     * notifyDataSetChanged redraws every row, with no per-item animation.
     */
    fun setItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every holder comes from createHolder.
        @Suppress("UNCHECKED_CAST")
        bindHolder(holder as ItemAdapter.ItemViewHolder<T>, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

}
