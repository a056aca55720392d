/*
 * A RecyclerView adapter for SearchGoodsItem rows that hands all view filling to the refreshData
 * lambda, passing it the row view, the item and a payload string. Cart counts live on the items
 * themselves. applyCarts and clearCartNums change cartNum in place and then notify each affected
 * position with PAY_LOAD_FOR_CART, so the lambda can redraw just the cart part of a row. A full
 * bind passes an empty payload instead.
 */
package com.solleza.fresh.mall.goods.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.SearchGoodsItem

open class GoodsAdapter(
        private val layoutId: Int,
        private var items: List<SearchGoodsItem>,
        private val refreshData: (View, SearchGoodsItem, String) -> Unit
) : RecyclerView.Adapter<GoodsAdapter.GoodsViewHolder>() {
    override fun onBindViewHolder(holder: GoodsViewHolder, position: Int) {
    }
    /**
     * An empty payload list means a full bind with "". Otherwise the first payload is cast to
     * String; this class only ever posts PAY_LOAD_FOR_CART, and if several payloads are merged
     * only the first is seen.
     */
    override fun onBindViewHolder(holder: GoodsViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            holder.bind(items[position], "")
        } else {
            holder.bind(items[position], payloads[0] as String)
        }
    }
    /**
     * Matches cart.goodsId against item.templateId across every pair. For example, a cart with
     * goodsId 7 and goodsNum 2 sets cartNum to 2 on the item at position 3 whose templateId is 7,
     * and position 3 is notified. An item matched by two carts ends with the later cart's count
     * and is notified twice.
     */
    fun applyCarts(carts: List<Cart>) {
        val positions = arrayListOf<Int>()
        var index: Int = 0
        for (cart in carts) {
            // Resetting per cart keeps index equal to the item's position in items for each pass.
            index = 0

            for (item in items) {
                if (cart.goodsId == item.templateId) {
                    positions.add(index)
                    println("----cart index = $index")
                    item.cartNum = cart.goodsNum
                }
                index++
            }

        }

        if (positions.isNotEmpty()) {
            for (i in positions) {
                notifyItemChanged(i, PAY_LOAD_FOR_CART)
            }
        }
    }
    /**
     * Only rows with a positive cartNum are zeroed and notified, so rows already at 0 are not
     * redrawn.
     */
    fun clearCartNums() {
        val positions = arrayListOf<Int>()
        var index = 0
        for (item in items) {
            if (item.cartNum > 0) {
                positions.add(index)
                item.cartNum = 0
            }
            index++

        }

        if (positions.isNotEmpty()) {
            for (i in positions) {
                notifyItemChanged(i, PAY_LOAD_FOR_CART)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        return GoodsViewHolder(inflate, refreshData)
    }

    override fun getItemCount(): Int = items.size

    class GoodsViewHolder(itemView: View, private val refreshData: (View, SearchGoodsItem, String) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private var templateId: Int = 0

        fun bind(item: SearchGoodsItem, payload: String) {
            refreshData(itemView, item, payload)
            templateId = item.templateId
        }
    }


    companion object {
        const val PAY_LOAD_FOR_CART = "PAY_LOAD_FOR_CART"
    }
}
