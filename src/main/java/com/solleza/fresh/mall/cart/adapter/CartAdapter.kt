/*
 * Drives a RecyclerView cart screen laid out as optional tip rows first, then one row per Cart in
 * cartList, then a single row holding a two-column grid of recommended goods. Selection lives in
 * each Cart's isSelected flag, and replaceCartList and toggleSelectAll preserve or rewrite it. The
 * totals and filters read that flag. Row clicks, quantity buttons and recommendation adds go
 * through CartModel, CartManager and EventBus, and then call listener.onCartChanged so the host
 * can re-read the totals. All binding happens in the payload overload of onBindViewHolder, where a
 * "SELECT" payload refreshes only the select icon.
 */
package com.solleza.fresh.mall.cart.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.DialogUtil
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.SquareImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.cart.CartListener
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.AddCartInMainEvent
import com.solleza.fresh.mall.event.CartUpdateEvent
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import org.greenrobot.eventbus.EventBus

/**
 * Row positions are offset by tipList.size everywhere. Cart row k sits at adapter position
 * tipList.size + k, and the recommend row follows the last cart.
 */
class CartAdapter constructor(val context: Context, cartData: ArrayList<Cart>,
                              private val listener: CartListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater: LayoutInflater
    var cartList: ArrayList<Cart>
    /**
     * Set to true when a tip row is closed.
     */
    var allSelected = false
    private var recommendList: List<GoodsDetail> = ArrayList()
    /**
     * Starts as an empty ArrayList in init. bindTipHolder casts it back to ArrayList to remove
     * entries.
     */
    val tipList: List<String>
    /**
     * Goes through replaceCartList so rows that survive a refresh keep their checked state before
     * the whole list redraws.
     */
    fun updateCartList(data: ArrayList<Cart>) {
        replaceCartList(data)
        notifyDataSetChanged()
    }

    fun updateRecommendList(data: List<GoodsDetail>) {
        recommendList = data
        notifyDataSetChanged()
    }

    /**
     * Inverts "all selected". For example, with 3 carts of which 2 are checked, isAll ends false
     * and all 3 become checked. With all 3 checked, all 3 are cleared.
     */
    fun toggleSelectAll() {
        if (ToastUtil.isEmpty(cartList)) {
            return
        }
        var isAll = true
        for (i in cartList.indices) {
            isAll = isAll && cartList!![i].isSelected
        }
        for (i in cartList.indices) {
            cartList!![i].isSelected = !isAll
        }
        // The "SELECT" payload makes cart rows update only their select icon. The range covers tip
        // and recommend rows too, since it spans itemCount.
        notifyItemRangeChanged(0, itemCount, "SELECT")
        listener!!.onCartChanged()
    }

    fun getSelectedCarts(): List<Cart> {
        return if (ToastUtil.isEmpty(cartList)) ArrayList() else cartList!!.filter { it.isSelected }
    }

    /**
     * Classifies the selection by presale flag. A presale row plus a normal row gives
     * "CART_SELECT_BOTH". An empty selection falls through to "CART_SELECT_ONLY_NORMAL", the same
     * as normal-only.
     */
    fun getSelectionType(): String {
        var numNormal = 0
        var numPresale = 0
        val carts = getSelectedCarts()
        for (cart in carts) {
            if (cart.presale) {
                numPresale++
            } else {
                numNormal++
            }
        }
        return if (numPresale > 0 && numNormal > 0) {
            "CART_SELECT_BOTH"
        } else if (numPresale > 0) {
            "CART_SELECT_ONLY_PRE_SALE"
        } else if (numNormal > 0) {
            "CART_SELECT_ONLY_NORMAL"
        } else {
            "CART_SELECT_ONLY_NORMAL"
        }
    }

    /**
     * Like presaleCarts, this draws only from selected rows, so unchecked carts never appear in
     * either list.
     */
    fun getNormalCarts(): List<Cart> {
        return filterByPresale(false)
    }

    val presaleCarts: List<Cart>
        get() = filterByPresale(true)

    private fun filterByPresale(presale: Boolean): List<Cart> {
        val newCartList: MutableList<Cart> = ArrayList()
        val selectCartList = getSelectedCarts()
        for (cartBean in selectCartList) {
            if (presale && cartBean.presale) {
                newCartList.add(cartBean)
            }
            if (!presale && !cartBean.presale) {
                newCartList.add(cartBean)
            }
        }
        return newCartList
    }

    /**
     * Moves isSelected from old carts to new ones with the same cartId. For example, if old cartId
     * 7 was checked and the new data has cartId 7, the new entry is checked. When either list is
     * empty, the new data is taken unchanged.
     */
    private fun replaceCartList(data: ArrayList<Cart>) {
        if (ToastUtil.isEmpty(cartList!!) || ToastUtil.isEmpty(data)) {
            cartList = data
            return
        }
        // Iterates over a copy, so the loop reads a snapshot of the list as it was before cartList
        // is reassigned.
        val oldList = ArrayList(cartList)
        for (oldCart in oldList) {
            for (j in data.indices) {
                if (data[j]!!.cartId == oldCart!!.cartId) {
                    data[j]!!.isSelected = oldCart.isSelected
                }
            }
        }
        cartList = data
    }

    val cartCount: Int
        get() = if (cartList.isEmpty()) 0 else cartList.size

    /**
     * Rebuilds the list without every cart of that goodsId. The refresh goes through
     * updateCartList, so the remaining rows keep their selection.
     */
    fun removeCartByGoodsId(goodsId: Int) {
        val newData = ArrayList<Cart>()
        for (cartBean in cartList!!) {
            if (cartBean.goodsId != goodsId) {
                newData.add(cartBean)
            }
        }
        updateCartList(newData)
    }

    /**
     * Any unknown view type falls back to a cart row, matching the layout fallback in
     * onCreateViewHolder.
     */
    private fun onCompatCreateViewHolder(realContentView: View, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        holder = when (viewType) {
            VIEW_TYPE_CART_ITEM -> CartItemHolder(realContentView)
            VIEW_TYPE_CART_RECOMMEND -> RecommendHolder(realContentView)
            VIEW_TYPE_CART_TIP -> TipHolder(realContentView)
            else -> CartItemHolder(realContentView)
        }
        return holder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        view = when (viewType) {
            VIEW_TYPE_CART_ITEM -> layoutInflater.inflate(R.layout.item_cart_better, parent, false)
            VIEW_TYPE_CART_RECOMMEND -> layoutInflater.inflate(R.layout.item_cart_recommend_list, parent, false)
            VIEW_TYPE_CART_TIP -> layoutInflater.inflate(R.layout.item_cart_tip, parent, false)
            else -> layoutInflater.inflate(R.layout.item_cart_better, parent, false)
        }
        return onCompatCreateViewHolder(view, viewType)
    }

    /**
     * RecyclerView calls this overload for every bind, with an empty payload list for a full bind.
     * Each holder type is dispatched from here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>) {
        super.onBindViewHolder(holder, position, payloads)
        if (holder is CartItemHolder) {
            bindCartHolder(holder, position, payloads)
        } else if (holder is RecommendHolder) {
            bindRecommendHolder(holder)
        } else if (holder is TipHolder) {
            bindTipHolder(holder, position)
        }
    }

    /**
     * Left empty because the payload overload above does all the work. Its super call lands here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    /**
     * The tip rows occupy positions 0 to tipList.size - 1, so position indexes tipList directly.
     */
    private fun bindTipHolder(holder: TipHolder, position: Int) {
        holder.tipText.setText(tipList!![position])
        holder.closeButton.setOnClickListener(View.OnClickListener {
            var remove = -1
            // Looks the tip up by its displayed text rather than the bound position, so the index
            // is current even after earlier removals. With duplicate texts, the last match is
            // removed.
            for ((index, tip) in tipList!!.withIndex()) {
                if (tip == holder.tipText.getText().toString()) {
                    remove = index
                }
            }
            if (remove == -1) {
                return@OnClickListener
            }
            (tipList as ArrayList<String>).removeAt(remove)
            allSelected = true
            // Handler() binds to the current thread's looper, so the removal notice runs after
            // this click handler returns.
            Handler().post(Runnable { notifyItemRemoved(remove) })
        })
    }

    private fun bindCartHolder(holder: CartItemHolder, position: Int, payloads: List<Any?>?) {
        // Converts the adapter position to a cart index. For example, with 2 tips, position 3 is
        // cartList[1].
        val index = position - tipList!!.size
        val cart = cartList!![index]
        // Shows the promotion's finalPrice when a promotion is attached (promotions.goodsId != 0),
        // otherwise currentPrice. A non-VIP on a VIP-only promotion is switched back to
        // currentPrice at the end of this method.
        var realPrice = cart.currentPrice
        if (cart.promotions.goodsId != 0) {
            realPrice = cart.promotions.finalPrice
        }
        // Runs on every bind, including payload binds, so a "NUMBER" refresh still updates the
        // count text even though its payload branch is empty.
        holder.cartNumView.setText(cart.goodsNum.toString())
        //赠品
        if (cart.presentGoods.goodsId != 0) {
            holder.giftTagView.setVisibility(View.VISIBLE)
            holder.giftLayout.setVisibility(View.VISIBLE)
            ImageLoadUtils.loadImageOrPlaceholder(cart.presentGoods.picture, holder.giftPicView, context as Activity)
            holder.giftNameView.setText(cart.presentGoods.goodsName)
            holder.giftNumView.setText("X " + cart.goodsNum)
            holder.giftLayout.setOnClickListener {
                val intent = Intent(context as Activity, GoodsDetailActivity::class.java)
                intent.putExtra("goodsId", cart.presentGoods.goodsId)
                context.startActivity(intent)
            }
        } else {
            holder.giftTagView.setVisibility(View.GONE)
            holder.giftLayout.setVisibility(View.GONE)
        }
        // With a payload, only the count, the gift block and possibly the select icon change.
        // Listeners and the other views keep what the last full bind set.
        if (!ToastUtil.isEmpty(payloads)) {
            if ("PRICE" == payloads!![0]) {
            } else if ("SELECT" == payloads[0]) {
                holder.selectIcon.setImageResource(if (cart.isSelected) R.mipmap.ic_selected else R.mipmap.ic_unselected)
            } else if ("NUMBER" == payloads[0]) {
            }
        } else {
            holder.priceView.setText(String.format(" %s", ToastUtil.formatPrice(realPrice)))
            holder.nameView.setText(cart.goodsName)
            ImageLoadUtils.loadImageOrPlaceholder(cart.picture, holder.picView, context as Activity)
            holder.picView.setOnClickListener { listener.onGoodsClicked(cart.goodsId) }
            holder.selectIcon.setImageResource(if (!cart.isSelected) R.mipmap.ic_unselected else R.mipmap.ic_selected)
            //售罄和下架不可选中
            if (cart.status == 2 || cart.isDelete) {
                holder.selectIcon.setVisibility(View.INVISIBLE)
                holder.rootView.setOnClickListener(null)
                holder.rootView.setClickable(false)
            } else {
                holder.selectIcon.setVisibility(View.VISIBLE)
                holder.rootView.setClickable(true)
                holder.rootView.setOnClickListener {
                    // Flips the flag on the shared Cart object itself. The totals read it from
                    // cartList, and CartManager receives the same object.
                    cart.isSelected = !cart.isSelected
                    CartManager.Companion.getInstance().addCart(cart)
                    notifyItemChanged(position, "SELECT")
                    listener.onCartChanged()
                }
            }
            //购物车的数量加减
            holder.addButton.setOnClickListener {
                // Blocks going past stock. For example, with goodsNum 3 and totalStock 3, 4 > 3
                // shows the "库存不足" toast and makes no request.
                if (cart.goodsNum + 1 <= cart.totalStock) {
                    // The server call runs first. The local count, listener and EventBus are
                    // updated only in onSuccess, while a failure just shows the returned message.
                    CartModel().addCartItem(cart.goodsId, object : ModelCallback<Cart> {
                        override fun onSuccess(result: Cart) {
                            CartManager.Companion.getInstance().addCart(result)
                            result.goodsNum = result.goodsNum + 1
                            listener!!.onCartChanged()
                            Handler().post(Runnable { notifyItemChanged(position, "NUMBER") })
                            EventBus.getDefault().post(CartUpdateEvent(result))
                        }

                        override fun onFailure(message: String) {
                            ToastUtil.showToast(context, message)
                        }
                    })
                } else {
                    ToastUtil.showToast(context, "库存不足")
                }
            }
            //减法的时候质疑你一下
            holder.minusButton.setOnClickListener {
                // Only a count of 1 asks for confirmation, since going down means removing the
                // item.
                if (cart.goodsNum - 1 == 0) {
                    DialogUtil.showOperate(context, "确定将该商品移除购物车?", "提示"
                    ) { result ->
                        if (result) {
                            cart.goodsNum = cart.goodsNum - 1
                            // When this is the last cart, the list is replaced with an empty one.
                            // getItemCount then returns 0, which also hides the tips and
                            // recommendations.
                            if (cartList!!.size == 1) {
                                cartList = ArrayList<Cart>()
                                notifyDataSetChanged()
                            } else {
                                Handler().post(Runnable { notifyItemChanged(position - tipList!!.size, "NUMBER") })
                            }
                            listener!!.onCartChanged()
                            // Reports the deletion by goodsId after onCartChanged. The count is
                            // already 0 on the local Cart at this point.
                            listener!!.onItemDeleted(cart.goodsId)
                        }
                    }
                } else {
                    // Above 1, the count drops at once with no dialog, and onQuantityDecreased is
                    // reported with the goodsId.
                    cart.goodsNum = cart.goodsNum - 1
                    listener!!.onQuantityDecreased(cart.goodsId)
                    listener!!.onCartChanged()
                    Handler().post(Runnable { notifyItemChanged(position, "NUMBER") })
                }
            }
            //售罄
            if (cart.totalStock == 0) {
                holder.noStockView.setVisibility(View.VISIBLE)
            } else {
                holder.noStockView.setVisibility(View.GONE)
            }
            //预售标签
            holder.preSaleTagView.setVisibility(if (cart.presale) View.VISIBLE else View.GONE)
            //活动标签
            if (cart.promotions.goodsId == 0) {
                holder.activityTagView.setVisibility(View.GONE)
            } else {
                holder.activityTagView.setVisibility(View.VISIBLE)
            }
            //会员标签
            if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip &&
                    cart.promotions.goodsId != 0 && cart.promotions.vipUse) {
                holder.memberTagView.setVisibility(View.VISIBLE)
                //特么的这里又要把活动的标签底掉
                holder.activityTagView.setVisibility(View.GONE)
            } else {
                holder.memberTagView.setVisibility(View.GONE)
            }
            // Overrides the promotional price shown earlier with currentPrice. This text has no
            // leading space, unlike the default format.
            if (!SessionManager.getInstance().userRelatedInfo.vip && cart.promotions.vipUse) {
                val price = ToastUtil.formatPrice(cart.currentPrice)
                holder.priceView.setText(price)
            }
        }
    }

    /**
     * Sums quantities of checked rows. For example, checked rows with goodsNum 2 and 3 give 5,
     * while selectedCount below gives 2.
     */
    val selectedGoodsNum: Int
        get() {
            var goodsNum = 0
            if (ToastUtil.isEmpty(cartList)) {
                return goodsNum
            }
            for (cartBean in cartList!!) {
                if (cartBean.isSelected) {
                    goodsNum += cartBean.goodsNum
                }
            }
            return goodsNum
        }
    val selectedCount: Int
        get() {
            var goodsNum = 0
            if (ToastUtil.isEmpty(cartList)) {
                return goodsNum
            }
            for (cartBean in cartList!!) {
                if (cartBean.isSelected) {
                    goodsNum += 1
                }
            }
            return goodsNum
        }
    /**
     * Each selected row adds goodsNum times its unit price, using promotions.finalPrice when a
     * promotion is present, and currentPrice for a non-VIP on a VIP-only promotion, as on screen.
     */
    val selectedTotalPrice: Int
        get() {
            var amount = 0
            if (ToastUtil.isEmpty(cartList)) {
                return amount
            }
            for (i in cartList.indices) {
                if (cartList!![i].isSelected) {
                    val cart = cartList!![i]
                    var price = cart.currentPrice
                    if (cart.promotions.goodsId != 0) {
                        price = cart.promotions.finalPrice
                    }
                    if (!SessionManager.getInstance().userRelatedInfo.vip && cart.promotions.vipUse) {
                        price = cart.currentPrice
                    }
                    // ToastUtil.multiply takes the quantity as a string together with the unit
                    // price, and its result is converted with toInt before being added to the
                    // running amount.
                    val total = ToastUtil.multiply(cart.goodsNum.toString(), price).toInt()
                    amount += total
                }
            }
            return amount
        }

    /**
     * Creates the nested adapter only the first time this holder is bound. Later binds just hand
     * it the current recommendList, so the binder lambda is built once per holder.
     */
    private fun bindRecommendHolder(holder: RecommendHolder) {
        if (holder.recyclerView.getAdapter() == null) {
            holder.recyclerView.setLayoutManager(GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false))
            // This lambda binds one recommended item. It uses the item's first picture, so an item
            // with no pictures cannot be bound here.
            val adapter = ItemAdapter(R.layout.item_goods_recommend, recommendList, { view, item ->
                ImageLoadUtils.loadImageOrPlaceholder(item!!.pictures[0], view!!.findViewById<SquareImageView>(ViewIds.iv_pic_recommend), context as Activity)
                view!!.findViewById<TextView>(ViewIds.tv_name_recommend).setText(item!!.goodsName)
                view!!.findViewById<ImageView>(ViewIds.iv_add_recommend).setOnClickListener {
                    // Takes the image's window coordinates at click time and passes them on to
                    // addRecommendToCart for the AddCartInMainEvent.
                    val location = IntArray(2)
                    view!!.findViewById<SquareImageView>(ViewIds.iv_pic_recommend).getLocationInWindow(location)
                    addRecommendToCart(item!!, location)
                }
                // Price rule: a VIP-only promotion shows finalPrice only to a logged-in VIP and
                // currentPrice to everyone else. Any other promotion shows finalPrice, and no
                // promotion shows currentPrice.
                if (item!!.promotions.goodsId != 0) {
                    if (item!!.promotions.vipUse) {
                        if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip) {
                            view!!.findViewById<TextView>(ViewIds.tv_price_recommend).setText(ToastUtil.formatPrice(item!!.promotions.finalPrice))
                        } else {
                            view!!.findViewById<TextView>(ViewIds.tv_price_recommend).setText(ToastUtil.formatPrice(item!!.currentPrice))
                        }
                    } else {
                        view!!.findViewById<TextView>(ViewIds.tv_price_recommend).setText(ToastUtil.formatPrice(item!!.promotions.finalPrice))
                    }
                } else {
                    view!!.findViewById<TextView>(ViewIds.tv_price_recommend).setText(ToastUtil.formatPrice(item!!.currentPrice))
                }
                view!!.findViewById<SquareImageView>(ViewIds.iv_pic_recommend).setOnClickListener {
                    val intent = Intent(context, GoodsDetailActivity::class.java)
                    intent.putExtra("goodsId", item!!.goodsId)
                    context.startActivity(intent)
                }
                //预售标签
                view!!.findViewById<TextView>(ViewIds.tv_sign_pre_sale).setVisibility(if (item!!.presale) View.VISIBLE else View.GONE)
                //活动标签
                if (item!!.promotions.goodsId == 0) {
                    view!!.findViewById<TextView>(ViewIds.tv_sign_activity).setVisibility(View.GONE)
                } else {
                    view!!.findViewById<TextView>(ViewIds.tv_sign_activity).setVisibility(View.VISIBLE)
                }
                //会员标签
                if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip &&
                        item!!.promotions.goodsId != 0 && item!!.promotions.vipUse) {
                    view!!.findViewById<TextView>(ViewIds.tv_sign_member).setVisibility(View.VISIBLE)
                    //特么的这里又要把活动的标签底掉
                    view!!.findViewById<TextView>(ViewIds.tv_sign_activity).setVisibility(View.GONE)
                } else {
                    view!!.findViewById<TextView>(ViewIds.tv_sign_member).setVisibility(View.GONE)
                }
                //赠品标签
                if (item!!.present) {
                    view!!.findViewById<TextView>(ViewIds.tv_sign_gift).setVisibility(View.VISIBLE)
                } else {
                    view!!.findViewById<TextView>(ViewIds.tv_sign_gift).setVisibility(View.GONE)
                }
            }, null)
            holder.recyclerView.setAdapter(adapter)
        } else {
            (holder.recyclerView.getAdapter() as ItemAdapter<GoodsDetail>).setItems(recommendList)
        }
        // Turns off nested scrolling so the inner grid does not scroll on its own inside the cart
        // list.
        holder.recyclerView.setNestedScrollingEnabled(false)
        holder.recyclerView.setFocusableInTouchMode(false)
        holder.recyclerView.requestFocus()
    }

    /**
     * 添加推荐商品到购物车
     *
     * @param detail
     * @param location
     */
    private fun addRecommendToCart(detail: GoodsDetail, location: IntArray?) {
        // On success, the returned Cart is merged into the local list before CartManager and the
        // event are updated. Failures only show a toast.
        CartModel().addCartItem(detail.goodsId, object : ModelCallback<Cart> {
            override fun onSuccess(result: Cart) {
                mergeCart(result)
                CartManager.Companion.getInstance().addCart(result)
                // location must be non-null here, and detail must have at least one picture.
                EventBus.getDefault().post(AddCartInMainEvent(location!![0], location[1], detail.pictures[0]))
            }

            override fun onFailure(msg: String?) {
                ToastUtil.showToast(context, msg)
            }
        })
    }

    /**
     * 添加到了购物车后需要同步到本地购物车中
     *
     * @param cart
     */
    private fun mergeCart(cart: Cart) {
        // Matches by goodsId. An existing row takes the server's goodsNum, while an unknown item
        // is appended as selected.
        var isNew = true
        //如果之前购物车中存在,直接修改数量
        var i = 0
        for (cartBean in cartList) {
            i++
            if (cartBean.goodsId == cart.goodsId) {
                cartBean.goodsNum = cart.goodsNum
                // i is 1-based after the increment, hence the -1. For example, with 1 tip and a
                // match on the third cart, i is 3 and position 1 + 3 - 1 = 3 is refreshed.
                notifyItemChanged(tipList!!.size + i - 1, "NUMBER")
                isNew = false
            }
        }
        //不存在则选中并加入到末尾
        if (isNew) {
            cart.isSelected = true
            cartList!!.add(cart)
            // The new cart is now the last cart row, at tipList.size + cartList.size - 1.
            notifyItemInserted(tipList!!.size + cartList!!.size - 1)
        }
        listener!!.onCartChanged()
    }

    /**
     * An empty cart hides everything. For example, 2 tips, 3 carts and a non-empty recommendList
     * give 3 + 1 + 2 = 6 rows.
     */
    override fun getItemCount(): Int {
        var count = 0
        if (cartList.size != 0) {
            // 购物车列表后面有推荐列表时多一行
            count = cartList.size + (if (recommendList.isNotEmpty()) 1 else 0)
            if (tipList.isNotEmpty()) {
                count += tipList.size
            }
        }
        return count
    }

    /**
     * With 2 tips and 3 carts, positions 0 to 1 are tips, 2 to 4 are cart items, and 5 is the
     * recommend row.
     */
    override fun getItemViewType(position: Int): Int {
        if (cartList.isEmpty()) {
            return super.getItemViewType(position)
        } else {
            if (tipList.isEmpty()) {
                return if (position < cartList!!.size) {
                    VIEW_TYPE_CART_ITEM
                } else {
                    VIEW_TYPE_CART_RECOMMEND
                }
            } else {
                if (position < tipList!!.size) {
                    return VIEW_TYPE_CART_TIP
                } else {
                    if (position < tipList!!.size + cartList!!.size) {
                        return VIEW_TYPE_CART_ITEM
                    } else {
                        return VIEW_TYPE_CART_RECOMMEND
                    }
                }
            }
        }
    }

    /**
     * Holds the nested RecyclerView that bindRecommendHolder fills with the recommendation grid.
     */
    class RecommendHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val recyclerView: RecyclerView

        init {
            recyclerView = itemView.findViewById(ViewIds.recyclerView)
        }
    }

    /**
     * Holds one tip row's text and its close button. bindTipHolder reads the text back to find
     * which tip to remove.
     */
    class TipHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tipText: TextView
        val closeButton: ImageView

        init {
            tipText = itemView.findViewById(R.id.tv_ad)
            closeButton = itemView.findViewById(R.id.iv_ad_close)
        }
    }

    /**
     * Caches every view a cart row binds, so bindCartHolder does no lookups per bind.
     */
    class CartItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectIcon: ImageView
        val picView: ImageView
        val nameView: TextView
        val priceView: TextView
        val rootView: View
        val addButton: ImageView
        val minusButton: ImageView
        val cartNumView: TextView
        val noStockView: TextView
        val memberTagView: TextView
        val activityTagView: TextView
        val preSaleTagView: TextView
        val giftTagView: TextView
        val giftNameView: TextView
        val giftNumView: TextView
        val giftPicView: ImageView
        val giftLayout: View

        init {
            selectIcon = itemView.findViewById(R.id.iv_select)
            picView = itemView.findViewById(R.id.iv_pic)
            nameView = itemView.findViewById(R.id.tv_name)
            priceView = itemView.findViewById(R.id.tv_price)
            rootView = itemView.findViewById(R.id.root)
            addButton = itemView.findViewById(ViewIds.iv_add)
            minusButton = itemView.findViewById(ViewIds.iv_minus)
            cartNumView = itemView.findViewById(ViewIds.tv_cart_num)
            noStockView = itemView.findViewById(ViewIds.tv_no_stock)
            memberTagView = itemView.findViewById(R.id.tv_sign_member)
            activityTagView = itemView.findViewById(R.id.tv_sign_activity)
            preSaleTagView = itemView.findViewById(R.id.tv_sign_pre_sale)
            giftTagView = itemView.findViewById(R.id.tv_sign_gift)
            giftNameView = itemView.findViewById(ViewIds.tv_name_gift)
            giftNumView = itemView.findViewById(ViewIds.tv_num_gift)
            giftPicView = itemView.findViewById(ViewIds.iv_pic_gift)
            giftLayout = itemView.findViewById(ViewIds.layout_gift)
        }
    }

    /**
     * View-type ids returned by getItemViewType and switched on in both create methods.
     */
    companion object {
        const val VIEW_TYPE_CART_ITEM = 0
        const val VIEW_TYPE_CART_RECOMMEND = 1
        const val VIEW_TYPE_CART_TIP = 2
    }

    /**
     * Runs after the property initializers. tipList is created empty here, so no tip rows show
     * until entries are put into it.
     */
    init {
        layoutInflater = LayoutInflater.from(context)
        cartList = cartData
        tipList = ArrayList()
    }
}
