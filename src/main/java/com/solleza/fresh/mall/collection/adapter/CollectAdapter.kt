/*
 * Fills RecyclerView rows by handing each row view and its GoodsDetail to the caller's refreshData
 * callback, and each holder records the goods id it last bound. updateCartCounts matches cart
 * entries to goods by goodsId. It writes the cart quantity into the matching items and requests a
 * payload rebind for each of their positions.
 */
package com.solleza.fresh.mall.collection.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail

open class CollectAdapter(private val layoutId: Int,
                          items: MutableList<GoodsDetail>,
                          private val atyName: String,
                          private val refreshData: (View, GoodsDetail) -> Unit,
                          private val refreshCart: (View, Cart) -> Unit)
    : RecyclerView.Adapter<CollectAdapter.CollectViewHolder>() {

    /**
     * This is the caller's list instance itself, so updateCartCounts changes the caller's items as
     * well.
     */
    private var goods: MutableList<GoodsDetail> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectViewHolder {
        return CollectViewHolder(
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                , atyName
                , refreshCart
                , refreshData)
    }

    /**
     * RecyclerView's payload overload falls back to this method by default, so the cart payload
     * causes a full refreshData rebind unless a subclass overrides it.
     */
    override fun onBindViewHolder(holder: CollectViewHolder, position: Int) {
        holder.bindGoods(goods[position])
    }

    override fun getItemCount(): Int {
        return goods.size
    }

    class CollectViewHolder(itemView: View,
                            private val atyName: String,
                            private val refreshCart: (View, Cart) -> Unit,
                            private val refreshData: (View, GoodsDetail) -> Unit) : RecyclerView.ViewHolder(itemView) {

        private var goodsId: Int = 0

        fun bindGoods(item: GoodsDetail) {
            refreshData.invoke(itemView, item)
            this@CollectViewHolder.goodsId = item.goodsId
        }
    }

    /**
     * Every cart entry is checked against every item. With carts [id 5, num 2] and goods ids [3,
     * 5, 7], position 1 gets cartCount 2 and is notified. Items with no matching cart keep their
     * old count, and duplicate ids give repeated notifications where the last cart wins.
     */
    fun updateCartCounts(carts: List<Cart>) {
        val positions = mutableListOf<Int>()
        carts.forEach { cart ->
            goods.forEachIndexed { index, item ->
                if (cart.goodsId == item.goodsId) {
                    // cart goods
                    positions.add(index)
                    item.cartCount = cart.goodsNum
                }

            }
        }
        if (positions.isNotEmpty()) {
            positions.forEach { position ->
                notifyItemChanged(position, "PAY_LOAD_FOR_CART")
            }

        }

    }

}
