/*
 * Turns a list of DiscountGoods into RecyclerView rows built from one layout resource. The
 * caller's refreshData lambda fills each row's views, so the adapter sets no view content itself.
 * onCreateViewHolder and onBindViewHolder hand off to open create and bind methods that subclasses
 * can override. onBindViewHolder casts every holder to GoodsViewHolder, so an override of
 * createGoodsViewHolder must still return that type. notifyCartChanged matches cart entries to
 * rows by goodsId and sends a partial update for each match.
 */
package com.solleza.fresh.mall.home.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.page.DiscountGoods

open class DiscountGoodsAdapter(private val layoutId: Int, private var items: List<DiscountGoods>, private val atyName: String,
                                private val refreshData: (View, DiscountGoods) -> Unit,
                                private val refreshCart: (View, Cart) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class GoodsViewHolder(itemView: View, private val atyName: String,
                          private val refreshCart: (View, Cart) -> Unit
                          , private val refreshData: (View, DiscountGoods) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private var goodsId: Int = 0
        fun bind(item: DiscountGoods) {
            refreshData.invoke(itemView, item)
            goodsId = item.goodsId
        }
    }

    open fun createGoodsViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout params resolve.
        return GoodsViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false), atyName, refreshCart, refreshData)
    }

    open fun bindGoodsViewHolder(holder: GoodsViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindGoodsViewHolder(holder as GoodsViewHolder, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createGoodsViewHolder(group, viewType)
    }

    // Refreshes the rows whose goods are contained in the given carts
    fun notifyCartChanged(carts: List<Cart>) {
        val changed = ArrayList<Int>()
        for (cart in carts)
            for ((index, goods) in items.withIndex())
                // Every matching pair adds an index, so duplicates repeat a row. For example,
                // carts with goodsIds 3 and 7 over items with goodsIds 7, 3 and 5 give changed =
                // [1, 0].
                if (cart.goodsId == goods.goodsId) changed.add(index)
        if (changed.isNotEmpty())
            // This adapter does not override the payload overload of onBindViewHolder, so the
            // default rebinds the whole row through bindGoodsViewHolder.
            for (i in changed) notifyItemChanged(i, "PAY_LOAD_FOR_CART")
    }
}
