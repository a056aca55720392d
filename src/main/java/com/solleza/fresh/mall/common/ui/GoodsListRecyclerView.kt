/*
 * Shows a vertical list of goods rows, each with price, badge and cart-quantity controls.
 * Assigning goodsList builds a CollectAdapter whose binder is bindItem. bindItem reads CartManager
 * counts and SessionManager login and VIP state to decide what each row shows. Its plus and minus
 * buttons call CartModel, store any returned Cart in CartManager and post a CartUpdateEvent on the
 * default EventBus, and the first add also posts an AddCartInSubEvent.
 */
package com.solleza.fresh.mall.common.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.collection.adapter.CollectAdapter
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.AddCartInSubEvent
import com.solleza.fresh.mall.event.CartUpdateEvent
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity

import org.greenrobot.eventbus.EventBus

class GoodsListRecyclerView : RecyclerView {

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    var animationAble: Boolean = true

    /**
     * Each assignment installs a new adapter and a new vertical LinearLayoutManager over the given
     * list, and the adapter's second callback ignores its arguments.
     */
    var goodsList: MutableList<GoodsDetail> = ArrayList()
        set(goodsList) {
            field = goodsList
            val adapter = CollectAdapter(R.layout.item_search_result_item, goodsList, "collectItem",

                    { itemView, data ->
                        bindItem(itemView, data)
                    },

                    { itemView, cart ->
                    })
            layoutManager = LinearLayoutManager(context, VERTICAL, false)
            layoutMode = 2
            setAdapter(adapter)
        }

    fun isGoodsListEmpty(): Boolean {
        return goodsList.isEmpty()
    }

    /**
     * Rows are recycled, so each visibility and text is set on every bind and no state is left
     * over from a previous item.
     */
    private fun bindItem(itemView: View, detail: GoodsDetail) {
        // setPaintFlags replaces all paint flags with strike-through rather than adding to the
        // existing ones.
        itemView.findViewById<TextView>(ViewIds.tv_original_price).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG)
        itemView.findViewById<RelativeLayout>(ViewIds.root).setOnClickListener {
            val intent: Intent = Intent(context, GoodsDetailActivity::class.java)
            intent.putExtra("goodsId", detail.goodsId)
            context.startActivity(intent)
        }
        //购物车

        if (CartManager.getInstance().getGoodsCount(detail.goodsId) > 0) {
            itemView.findViewById<ImageView>(ViewIds.iv_minus).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_cart_num).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_cart_num).text = CartManager.getInstance().getGoodsCount(detail.goodsId).toString()

        } else {
            itemView.findViewById<ImageView>(ViewIds.iv_minus).visibility = View.INVISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_cart_num).visibility = View.INVISIBLE
        }
        // Counts are read again when the button is clicked, not taken from bind time.
        itemView.findViewById<ImageView>(ViewIds.iv_add).setOnClickListener {
            //判断是否足够

            if (CartManager.getInstance().getGoodsCount(detail.goodsId) + 1 > detail.totalStock) {
                ToastUtil.showToast(context, "库存不足")
            } else {
                // The picture's window coordinates and URL are posted before the request runs, so
                // the event is sent even if the add later fails.
                if (CartManager.getInstance().getGoodsCount(detail.goodsId) == 0) {
                    val location = IntArray(2)
                    itemView.findViewById<ImageView>(ViewIds.iv_pic).getLocationInWindow(location)
                    EventBus.getDefault().post(AddCartInSubEvent(location[0], location[1], detail.picture))
                }
                // This method does not rebind the row, and CartManager is updated only when the
                // request succeeds.
                CartModel().addCartItem(detail.goodsId, object : ModelCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }

                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }
                })

            }
        }
        itemView.findViewById<ImageView>(ViewIds.iv_minus).setOnClickListener {
            // At a count of exactly 1 the item is removed, and success posts a locally built Cart
            // with goodsNum 0 without updating CartManager.
            if (CartManager.getInstance().getGoodsCount(detail.goodsId) == 1) {
                CartModel().removeCartItem(detail.goodsId, object : ModelCallback<Any> {
                    override fun onSuccess(t: Any) {
                        val cart: Cart = Cart()
                        cart.goodsId = detail.goodsId
                        cart.goodsNum = 0
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }

                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }
                })
            } else {
                // Any other count asks for a reduction, and the Cart returned by the server is
                // stored and broadcast.
                CartModel().reduceCartItem(detail.goodsId, object : ModelCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }

                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }
                })
            }
        }
        if (detail.present) {
            itemView.findViewById<TextView>(ViewIds.tv_sign_gift).visibility = View.VISIBLE
        } else
            itemView.findViewById<TextView>(ViewIds.tv_sign_gift).visibility = View.GONE
        // The member badge needs all three at once: logged in, a VIP user, and promotions.vipUse.
        if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().userRelatedInfo.vip && detail.promotions.vipUse) {
            itemView.findViewById<TextView>(ViewIds.tv_sign_member).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_sign_activity).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_sign_member).visibility = View.GONE
        }
        itemView.findViewById<TextView>(ViewIds.tv_sign_activity).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.tv_original_price).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.tv_original_price).text = ToastUtil.formatPrice(detail.originalPrice)
        // Price choice: a VIP user with vipUse gets promotions.finalPrice, a nonzero
        // promotions.goodsId gets finalPrice plus the activity badge and the visible original
        // price, and otherwise currentPrice is shown with the original price INVISIBLE.
        if (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().userRelatedInfo.vip && detail.promotions.vipUse) {
            itemView.findViewById<TextView>(ViewIds.tv_current_price).text = ToastUtil.formatPrice(detail.promotions.finalPrice)
            itemView.findViewById<TextView>(ViewIds.tv_sign_member).visibility = View.VISIBLE
        } else {
            if (detail.promotions.goodsId != 0) {
                itemView.findViewById<TextView>(ViewIds.tv_current_price).text = ToastUtil.formatPrice(detail.promotions.finalPrice)
                itemView.findViewById<TextView>(ViewIds.tv_original_price).text = ToastUtil.formatPrice(detail.originalPrice)
                itemView.findViewById<TextView>(ViewIds.tv_sign_activity).visibility = View.VISIBLE
                itemView.findViewById<TextView>(ViewIds.tv_original_price).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(ViewIds.tv_current_price).text = ToastUtil.formatPrice(detail.currentPrice)
                itemView.findViewById<TextView>(ViewIds.tv_original_price).text = ToastUtil.formatPrice(detail.originalPrice)
                itemView.findViewById<TextView>(ViewIds.tv_original_price).visibility = View.INVISIBLE
            }
            itemView.findViewById<TextView>(ViewIds.tv_sign_member).visibility = View.GONE
        }
        itemView.findViewById<TextView>(ViewIds.tv_name).text = detail.goodsName
        // An empty subtitle is hidden with INVISIBLE, which keeps the row height unchanged.
        if (detail.subGoodsName.isEmpty()) {
            itemView.findViewById<TextView>(ViewIds.tv_sub_title).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<TextView>(ViewIds.tv_sub_title).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.tv_sub_title).text = detail.subGoodsName
        }
        var pictureUrl: String
        // Every "min_" substring is removed from the picture URL before it is loaded.
        pictureUrl = detail.picture.replace("min_", "")

        // The view's context must be an Activity, or this cast throws.
        ImageLoadUtils.loadImage(pictureUrl, itemView.findViewById<ImageView>(ViewIds.iv_pic), context as Activity)

        // The pre-sale badge follows detail.presale on every bind.
        itemView.findViewById<TextView>(ViewIds.tv_sign_pre_sale).visibility = if (detail.presale) View.VISIBLE else View.GONE


    }
}
