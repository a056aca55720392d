/*
 * Shows product search results in a vertical list, with buttons on each row that add or remove the
 * goods from the cart. setGoodsList installs a LinearLayoutManager and a GoodsAdapter, and the
 * adapter calls back into bindFitItem or bindListItem for every row it binds. Every cart button
 * calls CartModel with a ModelCallback. On success the returned Cart is stored in the CartManager
 * singleton where the code does so, and a CartUpdateEvent is posted on the default EventBus for
 * other screens to hear. setGoodsList must run before appendSearchResults or scrolling, because
 * both read the adapter or layout manager that it sets.
 */
package com.solleza.fresh.mall.common.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.SquareImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.SearchGoodsItem
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.AddCartInMainEvent
import com.solleza.fresh.mall.event.CartUpdateEvent
import com.solleza.fresh.mall.goods.adapter.GoodsAdapter
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import com.solleza.fresh.mall.main.ui.activity.LoginActivity
import org.greenrobot.eventbus.EventBus

/**
 * 搜索结果
 */
class SearchGoodsResultRecyclerView : RecyclerView{
    /**
     * Filled only by appendSearchResults; the adapter is built from the list passed to
     * setGoodsList.
     */
    private val goodsList = ArrayList<SearchGoodsItem>()
    /**
     * Updated on every scroll callback with the index of the last row that is on screen.
     */
    private var lastVisiblePosition: Int = 0

    constructor(context: Context):super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    /**
     * fit picks the row layout and the bind method for the whole list: true gives the compact
     * layout bound by bindFitItem, false gives the full layout bound by bindListItem. Calling it
     * again replaces both the layout manager and the adapter.
     */
    fun setGoodsList(searchResults: ArrayList<SearchGoodsItem>, fit: Boolean) {
        // onScrolled casts layoutManager to this type, so it has to be set here before the list
        // can scroll.
        this.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val layout =  if(fit) {
            R.layout.item_search_result_item_fit
        } else {
            R.layout.item_search_result_item
        }

        // The lambda runs on every bind. For fit rows the payload string is ignored, so a partial
        // refresh still rebinds the whole row.
        adapter = GoodsAdapter(layout, searchResults){ itemView, data, payload ->
            if (fit) {
                bindFitItem(itemView, data)
            } else {
                bindListItem(itemView, data, payload)
            }
        }

    }

    /**
     * Binds the grid layout's views, whose ids end in _grid. Like the other bind methods, it looks
     * each view up again on every bind and sets new click listeners, so a recycled row always acts
     * on the item it was last bound to.
     */
    private fun bindGridItem(itemView: View, item: SearchGoodsItem) {
        // grid item
        itemView.findViewById<TextView>(R.id.tv_original_price_grid).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

        // Opens the product detail screen and passes the templateId as the "goodsId" extra.
        itemView.findViewById<RelativeLayout>(R.id.root_grid).setOnClickListener {
            val intent = Intent(context, GoodsDetailActivity::class.java)
            intent.putExtra("goodsId", item.templateId)
            context.startActivity(intent)
        }

        // Without a login, a tap only opens LoginActivity. With a login, the stock check runs
        // first, then the fly-to-cart event, then the network add.
        itemView.findViewById<TextView>(R.id.tv_add_cart_grid).setOnClickListener {

            if (!SessionManager.getInstance().isLoggedIn) {
                context.startActivity(Intent(context, LoginActivity::class.java))
            } else {
                // Checks against item.cartNum, not the CartManager count. For example, with stock
                // 3 and cartNum 3, 4 > 3 shows "库存不足" and returns before any request is sent.
                if (item.cartNum + 1 > item.stock) {
                    ToastUtil.showToast(context, "库存不足")
                    return@setOnClickListener
                }

                // The fly animation event is posted only on API 21 and higher. It carries the
                // window coordinates of the picture and the unmodified picture URL, and it is
                // posted before the server call returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    val location = IntArray(2)
                    itemView.findViewById<SquareImageView>(R.id.iv_pic_grid).getLocationInWindow(location)
                    EventBus.getDefault().post(AddCartInMainEvent(location[0], location[1], item.picture))
                }
                // A new CartModel is created for each tap. On failure only the server message is
                // shown as a toast and the cart state is left as it was.
                CartModel().addCartItem(item.templateId, object : ModelCallback<Cart> {
                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }

                    // Stores the returned Cart in CartManager before broadcasting it, so event
                    // listeners that read CartManager see the new count.
                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }
                })
            }
        }

        if (CartManager.getInstance().getGoodsCount(item.templateId) > 0) {
           itemView.findViewById<TextView>(R.id.tv_add_cart_grid).visibility = View.VISIBLE
        } else {
           itemView.findViewById<TextView>(R.id.tv_add_cart_grid).visibility = View.VISIBLE
        }

        // Zero stock disables the add button and labels it "补货中". Any other stock value enables it
        // again, which a recycled row needs after showing a sold-out item.
        if (item.stock == 0) {
            itemView.findViewById<TextView>(R.id.tv_add_cart_grid).isEnabled = false
            itemView.findViewById<TextView>(R.id.tv_add_cart_grid).text = "补货中"
        } else {
            itemView.findViewById<TextView>(R.id.tv_add_cart_grid).isEnabled = true
            itemView.findViewById<TextView>(R.id.tv_add_cart_grid).text = ""
        }

        // Type 0 has no activity badge. The original price is shown only when it differs from the
        // current price and is neither empty nor "0"; for example, "15.00" against "12.00" stays
        // visible, while "0" becomes INVISIBLE. Type 1 shows the badge and the promotion price.
        // The current-price text set here is overwritten by the VIP check further down.
        when (item.promotionType) {
            0 -> {

                itemView.findViewById<ImageView>(R.id.iv_activity_grid).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_current_price_grid).text = ToastUtil.formatPrice(item.promotionPrice)
                itemView.findViewById<TextView>(R.id.tv_original_price_grid).text = ToastUtil.formatPrice(item.originalPrice)
                if (item.originalPrice != item.currentPrice && !item.originalPrice.isEmpty() && item.originalPrice != "0") {
                    itemView.findViewById<TextView>(R.id.tv_original_price_grid).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.tv_original_price_grid).visibility = View.INVISIBLE
                }
            }
            1 -> {
                itemView.findViewById<ImageView>(R.id.iv_activity_grid).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_current_price_grid).text = ToastUtil.formatPrice(item.promotionPrice)
                itemView.findViewById<TextView>(R.id.tv_original_price_grid).text = ToastUtil.formatPrice(item.originalPrice)
            }
        }

        itemView.findViewById<TextView>(R.id.tv_specification_grid).text = item.attrSpec
        itemView.findViewById<TextView>(R.id.tv_name_grid).text = item.templateName

        if (item.subGoodsName.isEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_sub_title_grid).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.tv_sub_title_grid).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_sub_title_grid).text = item.subGoodsName
        }


        // Dropping every "min_" from the picture URL is how the code picks the image to load here.
        val imgUrl: String = item.picture.replace("min_", "")
        // The view's context must be an Activity, or this cast throws.
        ImageLoadUtils.loadImageOrPlaceholder(imgUrl, itemView.findViewById<SquareImageView>(R.id.iv_pic_grid), context as Activity)
        itemView.findViewById<TextView>(R.id.tv_pre_sale_grid).visibility = if (item.presale) View.VISIBLE else View.GONE
        // "限购N件" appears only for promotion type 1 with a positive limit; for example, limitNum 2
        // gives "限购2件".
        if (item.promotionType == 1 && item.limitNum > 0) {
            itemView.findViewById<TextView>(R.id.tv_buy_limit_grid).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_buy_limit_grid).text = "限购" + item.limitNum + "件"
        } else {
            itemView.findViewById<TextView>(R.id.tv_buy_limit_grid).visibility = View.GONE
        }


        // The member badge needs a login, a VIP account and a product with vipUse, and it hides
        // the activity badge.
        if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip && item.vipUse) {
            itemView.findViewById<TextView>(R.id.tv_member_sign_grid).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.iv_activity_grid).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.tv_member_sign_grid).visibility = View.GONE
        }

        // Unlike the block above, this check does not test for a login, so it goes only by
        // userRelatedInfo.vip. A non-VIP user looking at a vipUse product sees currentPrice; every
        // other case sees promotionPrice.
        if (!SessionManager.getInstance().userRelatedInfo.vip && item.vipUse) {
            // 当前用户非会员 商品开通会员
            itemView.findViewById<TextView>(R.id.tv_current_price_grid).text = ToastUtil.formatPrice(item.currentPrice)
        } else {
            itemView.findViewById<TextView>(R.id.tv_current_price_grid).text = ToastUtil.formatPrice(item.promotionPrice)
        }

        // Runs last, so for vipUse products it hides the activity badge that the promotion type 1
        // branch may have shown.
        if (item.vipUse) {
            itemView.findViewById<ImageView>(R.id.iv_activity_grid).visibility = View.GONE
        }
    }

    /**
     * payload decides how much of the row is refreshed: "PAY_LOAD_FOR_CART" updates only the cart
     * counter, and any other value rebinds the whole row, listeners included.
     */
    private fun bindListItem(itemView: View, item: SearchGoodsItem, payload: String) {
        // The partial path reads item.cartNum, not CartManager, so it depends on the caller having
        // updated cartNum. Click listeners from the last full bind stay attached.
        if (payload == "PAY_LOAD_FOR_CART") {
            // 购物车发生变化
            if (item.cartNum > 0) {
                itemView.findViewById<ImageView>(R.id.iv_minus).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_cart_num).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_cart_num).text = item.cartNum.toString()
            } else {
                itemView.findViewById<ImageView>(R.id.iv_minus).visibility = View.INVISIBLE
                itemView.findViewById<TextView>(R.id.tv_cart_num).visibility = View.INVISIBLE
            }

        } else{
            // list
            itemView.findViewById<TextView>(R.id.tv_original_price).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

            // Also logs "EVENT_TOP_TO_GOODS_DETAIL" with the templateId once the detail screen has
            // been started.
            itemView.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
                val intent = Intent(context, GoodsDetailActivity::class.java)
                intent.putExtra("goodsId", item.templateId)
                context.startActivity(intent)
                AnalyticsHelper.getInstance().trackEventWithParam(context, "EVENT_TOP_TO_GOODS_DETAIL", item.templateId.toString())
            }

            // Seeds item.cartNum from CartManager only when it is 0, so a later payload refresh
            // shows the right count. For example, cartNum 0 with a CartManager count of 3 becomes
            // 3, while cartNum 2 with a count of 3 stays 2.
            val cartCount = CartManager.getInstance().getGoodsCount(item.templateId)
            if (item.cartNum == 0 && cartCount > 0) {
                item.cartNum = cartCount
            }

            // On a full bind the minus button and the counter follow the CartManager count, not
            // item.cartNum. INVISIBLE keeps their space in the layout.
            if (CartManager.getInstance().getGoodsCount(item.templateId) > 0) {
                itemView.findViewById<ImageView>(R.id.iv_minus).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_cart_num).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_cart_num).text = CartManager.getInstance().getGoodsCount(item.templateId).toString()
            } else {
                itemView.findViewById<ImageView>(R.id.iv_minus).visibility = View.INVISIBLE
                itemView.findViewById<TextView>(R.id.tv_cart_num).visibility = View.INVISIBLE
            }

            // The count is read at tap time, not at bind time, so it reflects any cart changes
            // made since the row was drawn.
            itemView.findViewById<ImageView>(R.id.iv_minus).setOnClickListener {
                // At a count of 1 the item is removed outright instead of reduced. That callback
                // returns no Cart, so a Cart with goodsNum 0 is built here to tell listeners the
                // item is gone.
                if (CartManager.getInstance().getGoodsCount(item.templateId) == 1) {
                    CartModel().removeCartItem(item.templateId, object : ModelCallback<Any> {
                        override fun onFailure(message: String) {
                            ToastUtil.showToast(context, message)
                        }

                        // Only the event is posted here; nothing in this callback writes the
                        // removed item into CartManager.
                        override fun onSuccess(t: Any) {
                            val cart = Cart()
                            cart.goodsId = item.templateId
                            cart.goodsNum = 0
                            EventBus.getDefault().post(CartUpdateEvent(cart))
                            AnalyticsHelper.getInstance().trackEventWithParam(context, "EVENT_TOP_ADD_CART", cart.goodsId.toString())
                        }
                    })
                } else {
                    // Any other count is reduced by the server, and the updated Cart it returns is
                    // stored and broadcast just like an add.
                    CartModel().reduceCartItem(item.templateId, object : ModelCallback<Cart> {
                        override fun onFailure(message: String) {
                            ToastUtil.showToast(context, message)
                        }

                        override fun onSuccess(cart: Cart) {
                            CartManager.getInstance().addCart(cart)
                            EventBus.getDefault().post(CartUpdateEvent(cart))
                        }
                    })
                }

            }

            // Without a login, a tap opens LoginActivity. With a login, the CartManager count is
            // checked against stock before anything else is done.
            itemView.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
                if (!SessionManager.getInstance().isLoggedIn) {
                    context.startActivity(Intent(context, LoginActivity::class.java))
                } else {
                    // For example, with stock 5 and 5 already in the cart, 6 > 5 shows "库存不足" and
                    // returns early.
                    if (CartManager.getInstance().getGoodsCount(item.templateId) + 1 > item.stock) {
                        ToastUtil.showToast(context, "库存不足")
                        return@setOnClickListener
                    }

                    // Unlike the grid and fit rows, this fly event is not limited by API level,
                    // and its URL has "min_" removed.
                    val location = IntArray(2)
                    itemView.findViewById<ImageView>(R.id.iv_pic).getLocationInWindow(location)
                    EventBus.getDefault().post(AddCartInMainEvent(location[0], location[1], item.picture.replace("min_", "")))

                    CartModel().addCartItem(item.templateId, object : ModelCallback<Cart> {
                        override fun onFailure(message: String) {
                            ToastUtil.showToast(context, message)
                        }

                        override fun onSuccess(cart: Cart) {
                            CartManager.getInstance().addCart(cart)
                            EventBus.getDefault().post(CartUpdateEvent(cart))
                        }
                    })

                }
            }

            // 设置基本信息
            itemView.findViewById<TextView>(R.id.tv_name).text = item.templateName
            // GONE here lets the layout close the gap; the grid and fit rows use INVISIBLE, which
            // keeps the row height fixed.
            if (item.subGoodsName.isEmpty()) {
                itemView.findViewById<TextView>(R.id.tv_sub_title).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tv_sub_title).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_sub_title).text = item.subGoodsName
            }
            // Same "min_" removal as the other rows. The cast needs an Activity context.
            val imgUrl: String = item.picture.replace("min_", "")
            ImageLoadUtils.loadImageOrPlaceholder(imgUrl, itemView.findViewById<ImageView>(R.id.iv_pic), context as Activity)

            itemView.findViewById<TextView>(R.id.tv_sign_pre_sale).visibility = if (item.presale) View.VISIBLE else View.GONE
            if (item.present) {
                itemView.findViewById<TextView>(R.id.tv_sign_gift).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.tv_sign_gift).visibility = View.GONE
            }

            // The member tag needs a login, a VIP account and vipUse, and it hides the activity
            // tag.
            if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip && item.vipUse) {
                itemView.findViewById<TextView>(R.id.tv_sign_member).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_sign_activity).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tv_sign_member).visibility = View.GONE
            }

            // Resets the tags and the original price to a known state before the price branches
            // decide what to show, so recycled rows don't keep the previous item's state.
            itemView.findViewById<TextView>(R.id.tv_sign_activity).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tv_original_price).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_original_price).text = ToastUtil.formatPrice(item.originalPrice)
            // A logged-in VIP looking at a vipUse product sees promotionPrice with the member tag,
            // and the promotion type is not checked at all.
            if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip && item.vipUse) {
                itemView.findViewById<TextView>(R.id.tv_current_price).text = ToastUtil.formatPrice(item.promotionPrice)
                itemView.findViewById<TextView>(R.id.tv_sign_member).visibility = View.VISIBLE
            } else {
                // Type 0 shows currentPrice and hides the original price. Type 1 depends on
                // vipUse, as explained below.
                when (item.promotionType) {
                    0 -> {
                        itemView.findViewById<TextView>(R.id.tv_current_price).text = ToastUtil.formatPrice(item.currentPrice)
                        itemView.findViewById<TextView>(R.id.tv_original_price).text = ToastUtil.formatPrice(item.originalPrice)
                        //不显示原价
                        itemView.findViewById<TextView>(R.id.tv_original_price).visibility = View.INVISIBLE
                    }
                    1 -> {
                        // A vipUse product shows currentPrice with no activity tag and no original
                        // price for non-VIP users. Other products show the promotion price, the
                        // tag and the struck-through original price.
                        if (item.vipUse) {
                            // 商品支持会员买不打折
                            itemView.findViewById<TextView>(R.id.tv_current_price).text = ToastUtil.formatPrice(item.currentPrice)
                            itemView.findViewById<TextView>(R.id.tv_sign_activity).visibility = View.GONE
                            itemView.findViewById<TextView>(R.id.tv_original_price).visibility = View.GONE
                        } else {
                            itemView.findViewById<TextView>(R.id.tv_current_price).text = ToastUtil.formatPrice(item.promotionPrice)
                            itemView.findViewById<TextView>(R.id.tv_sign_activity).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.tv_original_price).visibility = View.VISIBLE
                        }
                        itemView.findViewById<TextView>(R.id.tv_original_price).text = ToastUtil.formatPrice(item.originalPrice)

                    }
                }
                //会员价标签
                itemView.findViewById<TextView>(R.id.tv_sign_member).visibility = View.GONE
            }
        }
    }

    /**
     * Binds the compact "fit" row, whose ids end in _fit. The layout shows either a "购买" button or
     * a minus/count/plus group, depending on whether the item is already in the cart.
     */
    private fun bindFitItem(itemView: View, item: SearchGoodsItem) {
        itemView.findViewById<TextView>(R.id.tv_original_price_fit).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

        // Logs "EVENT_CATEGORY_TO_GOODS_DETAIL" after starting the detail screen.
        itemView.findViewById<RelativeLayout>(R.id.root_fit).setOnClickListener {
            val intent = Intent(context, GoodsDetailActivity::class.java)
            intent.putExtra("goodsId", item.templateId)
            context.startActivity(intent)
            AnalyticsHelper.getInstance().trackEventWithParam(context, "EVENT_CATEGORY_TO_GOODS_DETAIL", item.templateId.toString())
        }

        // This first-add button has no stock check. The plus button below checks stock before it
        // adds.
        itemView.findViewById<TextView>(R.id.tv_add_cart_fit).setOnClickListener {
            if (!SessionManager.getInstance().isLoggedIn) {
                context.startActivity(Intent(context, LoginActivity::class.java))
            } else {
                // The fly event is posted only on API 21 and higher, with the raw picture URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val location = IntArray(2)
                    itemView.findViewById<ImageView>(R.id.iv_pic_fit).getLocationInWindow(location)
                    EventBus.getDefault().post(AddCartInMainEvent(location[0], location[1], item.picture))
                }
                // The "EVENT_CATEGORY_ADD_CART" event is logged only after the server confirms the
                // add.
                CartModel().addCartItem(item.templateId, object : ModelCallback<Cart> {
                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }

                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                        AnalyticsHelper.getInstance().trackEventWithParam(context, "EVENT_CATEGORY_ADD_CART", item.templateId.toString())
                    }
                })
            }
        }

        // A stock of 0 disables the buy button and shows "补货中"; otherwise it is enabled with "购买".
        if (item.stock == 0) {
            itemView.findViewById<TextView>(R.id.tv_add_cart_fit).isEnabled = false
            itemView.findViewById<TextView>(R.id.tv_add_cart_fit).text = "补货中"
        } else {
            itemView.findViewById<TextView>(R.id.tv_add_cart_fit).isEnabled = true
            itemView.findViewById<TextView>(R.id.tv_add_cart_fit).text = "购买"
        }

        // This count is read once per bind. It seeds item.cartNum when that is 0 and decides which
        // control group is shown.
        val cartCount = CartManager.getInstance().getGoodsCount(item.templateId)
        if (item.cartNum == 0 && cartCount > 0) {
            item.cartNum = cartCount
        }

        // A positive count swaps the buy button for the counter group. For example, a count of 2
        // shows the group with "2"; a count of 0 shows "购买".
        if (cartCount > 0) {
            itemView.findViewById<LinearLayout>(R.id.layout_cart_fit).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_add_cart_fit).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tv_cart_num_fit).text = CartManager.getInstance().getGoodsCount(item.templateId).toString()
        } else {
            itemView.findViewById<LinearLayout>(R.id.layout_cart_fit).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tv_add_cart_fit).visibility = View.VISIBLE
        }

        itemView.findViewById<ImageView>(R.id.iv_add_fit).setOnClickListener {
            // For example, stock 4 with 4 in the cart gives 5 > 4, so only the toast appears and
            // no request is sent.
            if (CartManager.getInstance().getGoodsCount(item.templateId) + 1 > item.stock) {
                ToastUtil.showToast(context, "库存不足")
            } else {
                CartModel().addCartItem(item.templateId, object : ModelCallback<Cart> {
                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }

                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                        AnalyticsHelper.getInstance().trackEventWithParam(context, "EVENT_CATEGORY_ADD_CART", item.templateId.toString())
                    }
                })
            }
        }

        itemView.findViewById<ImageView>(R.id.iv_minus_fit).setOnClickListener {
            // A count of 1 removes the item and broadcasts a synthetic Cart with goodsNum 0.
            // Higher counts are reduced, and the returned Cart is stored.
            if (CartManager.getInstance().getGoodsCount(item.templateId) == 1) {
                CartModel().removeCartItem(item.templateId, object : ModelCallback<Any> {
                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }

                    override fun onSuccess(t: Any) {
                        val cart = Cart()
                        cart.goodsId = item.templateId
                        cart.goodsNum = 0
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }
                })
            } else {
                CartModel().reduceCartItem(item.templateId, object : ModelCallback<Cart> {
                    override fun onFailure(message: String) {
                        ToastUtil.showToast(context, message)
                    }

                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }
                })
            }
        }

        // Type 0 hides the activity badge. The original price is shown only when it differs from
        // currentPrice and is neither empty nor "0"; for example, original "10.00" with current
        // "10.00" becomes INVISIBLE. Type 1 shows the badge. Any price text set here is replaced
        // by the VIP check below.
        when (item.promotionType) {
            0 -> {
                itemView.findViewById<ImageView>(R.id.iv_activity_fit).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_current_price_fit).text = ToastUtil.formatPrice(item.currentPrice)
                itemView.findViewById<TextView>(R.id.tv_original_price_fit).text = ToastUtil.formatPrice(item.originalPrice)
                if (item.originalPrice != item.currentPrice && !item.originalPrice.isEmpty() && item.originalPrice != "0") {
                    itemView.findViewById<TextView>(R.id.tv_original_price_fit).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.tv_original_price_fit).visibility = View.INVISIBLE
                }
            }
            1 -> {
                itemView.findViewById<ImageView>(R.id.iv_activity_fit).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_current_price_fit).text = ToastUtil.formatPrice(item.promotionPrice)
                itemView.findViewById<TextView>(R.id.tv_original_price_fit).text = ToastUtil.formatPrice(item.originalPrice)
            }
        }

        // The limit label appears only for promotion type 1 with a positive limitNum, for example
        // "限购3件".
        if (item.promotionType == 1 && item.limitNum > 0) {
            itemView.findViewById<TextView>(R.id.tv_buy_limit_fit).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_buy_limit_fit).text = "限购" + item.limitNum + "件"
        } else {
            itemView.findViewById<TextView>(R.id.tv_buy_limit_fit).visibility = View.GONE
        }

        itemView.findViewById<TextView>(R.id.tv_specification_fit).text = item.attrSpec
        itemView.findViewById<TextView>(R.id.tv_name_fit).text = item.templateName

        // INVISIBLE keeps the subtitle's space, so rows stay the same height whether or not a
        // subtitle exists.
        if (item.subGoodsName.isEmpty()) {
            itemView.findViewById<TextView>(R.id.tv_sub_title_fit).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.tv_sub_title_fit).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tv_sub_title_fit).text = item.subGoodsName
        }

        // The cast needs an Activity context.
        val imgUrl: String = item.picture.replace("min_", "")
        ImageLoadUtils.loadImageOrPlaceholder(imgUrl, itemView.findViewById<ImageView>(R.id.iv_pic_fit), context as Activity)
        itemView.findViewById<TextView>(R.id.tv_pre_sale_fit).visibility = if (item.presale) View.VISIBLE else View.GONE

        // The member badge needs a login, a VIP account and vipUse, and it hides the activity
        // badge.
        if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip && item.vipUse) {
            itemView.findViewById<TextView>(R.id.tv_member_sign_fit).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.iv_activity_fit).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.tv_member_sign_fit).visibility = View.GONE
        }

        // Goes only by userRelatedInfo.vip, with no login check. A non-VIP user looking at a
        // vipUse product sees currentPrice; everything else shows promotionPrice, including type 0
        // items that were given currentPrice above.
        if (!SessionManager.getInstance().userRelatedInfo.vip && item.vipUse) {
            // 当前用户非会员 商品开通会员
            itemView.findViewById<TextView>(R.id.tv_current_price_fit).text = ToastUtil.formatPrice(item.currentPrice)
        } else {
            itemView.findViewById<TextView>(R.id.tv_current_price_fit).text = ToastUtil.formatPrice(item.promotionPrice)
        }

        // Runs last, so vipUse products never show the activity badge, whatever branch ran
        // earlier.
        if (item.vipUse) {
            itemView.findViewById<ImageView>(R.id.iv_activity_fit).visibility = View.GONE
        }
    }

    /**
     * 每次加载更多
     */
    fun appendSearchResults(searchResults: ArrayList<SearchGoodsItem>) {
        // Appends in arrival order and keeps duplicates.
        goodsList.addAll(searchResults)
        // adapter is set only by setGoodsList, so it has to have run first. This refreshes every
        // row instead of just the new range.
        adapter.notifyDataSetChanged()
    }

    /**
     * Runs on every scroll step to keep lastVisiblePosition up to date.
     */
    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        // The cast holds only after setGoodsList has installed a LinearLayoutManager.
        val layoutManager = layoutManager as LinearLayoutManager
        // Returns RecyclerView.NO_POSITION (-1) when no row is visible.
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
    }

    companion object
}
