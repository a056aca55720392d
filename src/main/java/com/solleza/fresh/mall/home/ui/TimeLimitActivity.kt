/*
 * Shows a time-limited discount page and lets the user add its goods to the cart. initData reads
 * the discount id from the intent and requests the page through GoodsApi, with this activity as
 * the callback; it also sets up the list, sizes the banner and wires the cart links. onSuccess
 * installs a DiscountGoodsAdapter whose two lambdas call bindGoodsItem to fill each row and
 * updateCartState to show cart counts, then starts a countdown that requests the page again when
 * it ends. Add and minus taps go through CartModel, store the result in CartManager and post a
 * CartUpdateEvent. refreshGlobalCartData updates the badge and the adapter from
 * RefreshGlobalCartData events.
 */
package com.solleza.fresh.mall.home.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.BJCircleImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.LtdPage
import com.solleza.fresh.mall.baen.page.DiscountGoods
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.CartUpdateEvent
import com.solleza.fresh.mall.event.RefreshGlobalCartData
import com.solleza.fresh.mall.goods.GoodsApi
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import com.solleza.fresh.mall.home.adapter.DiscountGoodsAdapter
import com.solleza.fresh.mall.main.ui.activity.MainActivity

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_time_limit.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import q.rorbin.badgeview.QBadgeView

/**
 * The activity is its own ModelCallback for LtdPage, so the first load and every reload after a
 * countdown end up in the same onSuccess and onFailure.
 */
class TimeLimitActivity : BaseActivity(),
    ModelCallback<LtdPage> {

    companion object

    /**
     * Bound to iv_cart in initData and null before that, which is why every use goes through ?.
     */
    private var cartBadge: QBadgeView? = null
    //限时特惠的商品列表
    private var goodsList: ArrayList<DiscountGoods> = ArrayList()
    /**
     * Holds the status of the last loaded page: 1 is running, 2 is expired and 3 is not yet
     * started, as onSuccess handles them.
     */
    private var status = 1
    /**
     * A reused buffer that getLocationOnScreen fills in flyToCart, with x at index 0 and y at
     * index 1.
     */
    private val cartLocation = IntArray(2)

    /**
     * Puts a 210 by 210 placeholder image at (x, y) inside a new full-screen transparent
     * LinearLayout added to the window's decor view, so it draws over the whole activity;
     * flyToCart animates it and removes the wrapper when the animation ends.
     */
    private fun addFlyingImage(x: Int, y: Int): BJCircleImageView {
        val iv = BJCircleImageView(this)
        iv.setImageResource(R.mipmap.place_holder)
        val view = window.decorView
        val vg = view as ViewGroup
        // 限制imageview大小
        val lp = LinearLayout.LayoutParams(210, 210)
        val ll = LinearLayout(this) // 用于显示小球动画
        ll.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        ll.id = Integer.MAX_VALUE - 1
        ll.setBackgroundResource(android.R.color.transparent)
        vg.addView(ll)
        // The overlay fills the decor view, so these margins put the image's top-left corner at
        // the given point.
        lp.leftMargin = x
        lp.topMargin = y
        iv.layoutParams = lp
        ll.addView(iv) // 把imageview加入到动画布局中
        // The overlay covers the screen and is clickable, so it takes any tap while it is shown,
        // and a tap removes it early.
        ll.setOnClickListener { vg.removeViewInLayout(ll) }
        return iv
    }

    /**
     * Runs on every page load, including reloads after the countdown, and replaces the adapter
     * each time.
     */
    override fun onSuccess(ltd: LtdPage) {
        status = ltd.status
        val goodsAdapter = DiscountGoodsAdapter(R.layout.item_search_result_item,
            ltd.limitTimeDiscountGoodsList, "timeLimitItem", { item, goods ->
            run {
                bindGoodsItem(item, goods)
            }
        }, { item, cart ->
            run {
                updateCartState(item, cart)
            }
        })
        recyclerView.adapter = goodsAdapter
        // For status 1 the countdown runs to closeTime; for 3 it runs to startTime plus 2000. For
        // example, nowTime 10000 and startTime 70000 start it at 62000. Status 2 shows a toast and
        // finishes, and any other status leaves the countdown alone.
        when (ltd.status) {
            1 -> {
                tv_time_title.text = "距离抢购结束还剩"
                time_countdown.start(ltd.closeTime - ltd.nowTime)
            }
            2 -> {
                ToastUtil.showToast(this, "该活动已经过期")
                finish()
            }
            3 -> {
                tv_time_title.text = "距离抢购开始还有"
                time_countdown.start(ltd.startTime - ltd.nowTime + 2000)
            }
        }
        // When the countdown ends, the id is read again and the page is requested again, so
        // onSuccess runs with the new status, for example moving from 3 to 1.
        time_countdown.setOnCountdownEndListener {
            val id = intent.getStringExtra("KEY_DISCOUNT_ID")
            if (id == null) {
                finish()
                return@setOnCountdownEndListener
            }
            GoodsApi().getLtdPage(id, 1, this)
        }
        // Removes "/min_thumbs" from the banner URL before loading it, so ".../min_thumbs/a.jpg"
        // becomes ".../a.jpg".
        ImageLoadUtils.loadImageOrPlaceholder(ltd.banner.replace("/min_thumbs", ""), iv_ad, this)
        titleView.text = ltd.discountName

    }

    /**
     * Shows layout_cart with the count when goodsNum is above zero and hides it otherwise, then
     * copies the count into every goodsList entry with the same goodsId.
     */
    private fun updateCartState(item: View, cart: Cart) {
        if (cart.goodsNum > 0) {
            item.findViewById<LinearLayout>(R.id.layout_cart).visibility = View.VISIBLE
            item.findViewById<TextView>(R.id.tv_cart_num).text = cart.goodsNum.toString()
        } else {
            item.findViewById<LinearLayout>(R.id.layout_cart).visibility = View.GONE
        }
        for (i in goodsList.indices) {
            if (goodsList.get(i).goodsId == cart.goodsId) {
                goodsList.get(i).cartCount = cart.goodsNum
            }
        }

    }

    /**
     * Builds a quadratic curve from the start point to the cart icon, with its control point 200
     * to the right of the cart and 610 above it. A cart at (900, 1700) gives a control point of
     * (1100, 1090).
     */
    private fun flyToCart(startX: Int, startY: Int, imgUrl: String) {
        iv_cart.getLocationOnScreen(cartLocation)
        val path = Path()
        path.moveTo(startX.toFloat(), startY.toFloat())
        path.quadTo((cartLocation[0] + 200).toFloat(), (cartLocation[1] - 610).toFloat(), cartLocation[0].toFloat(), cartLocation[1].toFloat())
        val iv = addFlyingImage(startX, startY)
        val animatorSet = AnimatorSet()
        // Giving two property names and a Path makes one animator drive x and y together from the
        // path's points.
        val objectAnimator = ObjectAnimator.ofFloat(iv, "x", "y", path)
        val rotateAnimator = ObjectAnimator.ofFloat(iv, "rotation", 0f, 120f)
        val scalexAnimator = ObjectAnimator.ofFloat(iv,"scaleX",1f,0.2f)
        val scaleyAnimator = ObjectAnimator.ofFloat(iv,"scaleY",1f,0.2f)
        val alphaAnimator = ObjectAnimator.ofFloat(iv,"alpha",1f,0.2f)
        // Only the path animator has a listener. The set's 600 duration applies to all five
        // animators, so removing the overlay when this one ends also ends the others.
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                val view = window.decorView
                val vg = view as ViewGroup
                vg.removeViewInLayout(iv.parent as View)
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

        })
        // Loads the goods picture over the placeholder that addFlyingImage set.
        ImageLoadUtils.loadImageOrPlaceholder(imgUrl, iv, this)
        animatorSet.playTogether(objectAnimator, rotateAnimator,scalexAnimator,scaleyAnimator,alphaAnimator)
        animatorSet.duration = 600
        animatorSet.startDelay = 100
        animatorSet.start()
    }

    /**
     * Called by the adapter for each row. It fills the texts and images from goods and reads cart
     * counts from CartManager at bind time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun bindGoodsItem(item: View, goods: DiscountGoods) {
        // Assigning the flags replaces any other paint flags with strike-through only.
        item.findViewById<TextView>(R.id.tv_original_price).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        item.findViewById<RelativeLayout>(R.id.root).setOnClickListener {
            val intent = Intent(this@TimeLimitActivity, GoodsDetailActivity::class.java)
            intent.putExtra("goodsId", goods.goodsId)
            startActivity(intent)

        }
        item.findViewById<TextView>(R.id.tv_sub_title).text = goods.goods.subGoodsName
        // INVISIBLE, unlike GONE, keeps the subtitle's space when the name is empty.
        if (goods.goods.subGoodsName.isEmpty()) {
            item.findViewById<TextView>(R.id.tv_sub_title).visibility = View.INVISIBLE
        } else {
            item.findViewById<TextView>(R.id.tv_sub_title).visibility = View.VISIBLE
        }

        if (CartManager.getInstance().getGoodsCount(goods.goodsId) > 0) {
            item.findViewById<ImageView>(R.id.iv_minus).visibility = View.VISIBLE
            item.findViewById<TextView>(R.id.tv_cart_num).visibility = View.VISIBLE
            item.findViewById<TextView>(R.id.tv_cart_num).text =
                CartManager.getInstance().getGoodsCount(goods.goodsId).toString()
        } else {
            item.findViewById<ImageView>(R.id.iv_minus).visibility = View.INVISIBLE
            item.findViewById<TextView>(R.id.tv_cart_num).visibility = View.INVISIBLE
        }
        // The stock check refuses when the count plus one is above totalStock: with totalStock 3
        // and a count of 3, 4 > 3 shows the toast. The row is not changed here; the returned cart
        // goes into CartManager and is posted as a CartUpdateEvent.
        item.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            fun getCart() {
                var cartModel = CartModel()
                cartModel.addCartItem(goods.goodsId, object : ModelCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }

                    override fun onFailure(msg: String) {
                        ToastUtil.showToast(this@TimeLimitActivity, msg)
                    }

                })
            }
            if (CartManager.getInstance().getGoodsCount(goods.goodsId) + 1 > goods.goods.totalStock) {
                ToastUtil.showToast(this@TimeLimitActivity, "库存不足")
            } else {
                // The fly animation plays only for the first unit of a goods, while its cart count
                // is still zero.
                if (CartManager.getInstance()
                        .getGoodsCount(goods.goodsId) == 0
                ) {
                    var location = IntArray(2)
                    // The picture's position in the window is the start point of the fly
                    // animation.
                    item.findViewById<ImageView>(R.id.iv_pic).getLocationInWindow(location)
                    flyToCart(location[0], location[1], goods.goods.picture)
                }
                 getCart()
            }

        }
        // A count of exactly 1 removes the item; any other count asks the server to reduce it by
        // one.
        item.findViewById<ImageView>(R.id.iv_minus).setOnClickListener {
            fun getCart() {
                var cartModel = CartModel()
                cartModel.reduceCartItem(goods.goodsId, object : ModelCallback<Cart> {
                    override fun onSuccess(cart: Cart) {
                        // The cart returned by the reduce call is stored through the same addCart
                        // call that the add button uses.
                        CartManager.getInstance().addCart(cart)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }

                    override fun onFailure(msg: String) {
                        ToastUtil.showToast(this@TimeLimitActivity, msg)
                    }

                })
            }
            fun remove() {
                var cartModel = CartModel()
                cartModel.removeCartItem(goods.goodsId, object : ModelCallback<Any> {
                    override fun onSuccess(result: Any) {
                        // The remove response has no cart, so a Cart with goodsNum 0 is built so
                        // that subscribers see the goods as gone. CartManager is not updated here.
                        val cart = Cart()
                        cart.goodsId = (goods.goodsId)
                        cart.goodsNum = (0)
                        EventBus.getDefault().post(CartUpdateEvent(cart))
                    }

                    override fun onFailure(msg: String) {
                        ToastUtil.showToast(this@TimeLimitActivity, msg)
                    }

                })
            }
            if(CartManager.getInstance().getGoodsCount(goods.goodsId) == 1){
                remove()
            }else{
                getCart()
            }

        }
        if (goods.goods.present) {
            item.findViewById<TextView>(R.id.tv_sign_gift).visibility = View.VISIBLE
        } else {
            item.findViewById<TextView>(R.id.tv_sign_gift).visibility = View.GONE
        }
        // The activity tag is shown on every row, whatever the goods.
        item.findViewById<TextView>(R.id.tv_sign_activity).visibility = View.VISIBLE

        item.findViewById<TextView>(R.id.tv_current_price).text =
            ToastUtil.formatPrice(goods.price)
        item.findViewById<TextView>(R.id.tv_original_price).text =
            ToastUtil.formatPrice(goods.goods.originalPrice)
        item.findViewById<TextView>(R.id.tv_name).text = goods.goods.goodsName

        ImageLoadUtils.loadImageOrPlaceholder(
            goods.goods.picture,
            item.findViewById<ImageView>(R.id.iv_pic),
            this@TimeLimitActivity
        )

        when (status) {
        }
    }

    /**
     * A failed page load leaves the screen as it is and shows no message.
     */
    override fun onFailure(msg: String) {
    }

    override fun initData() {
        // Without a discount id there is nothing to load, so the activity finishes before any
        // request or view setup.
        val id = intent.getStringExtra("KEY_DISCOUNT_ID")
        if (id == null) {
            finish()
            return
        }
        GoodsApi().getLtdPage(id, 1, this)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.requestFocus()
        // Sets the banner height to its measured width divided by 2.43, so a width of 1080 gives
        // 444. Removing the listener on its first call makes this run only once.
        iv_ad.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Gets called multiple times, make sure to remove viewtreeobserver
                iv_ad.viewTreeObserver.removeOnPreDrawListener(this)
                val width = iv_ad.measuredWidth
                val params = iv_ad.layoutParams
                params.height = (width / 2.43).toInt()
                iv_ad.layoutParams = params
                return true
            }
        })
        // The cart icon and the go-buy button both open MainActivity with page 3.
        iv_cart.setOnClickListener {
            val intent = Intent(this@TimeLimitActivity, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }
        tv_go_buy.setOnClickListener {
            val intent = Intent(this@TimeLimitActivity, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }

        // The badge starts from CartManager's total count when the activity is set up.
        cartBadge = QBadgeView(this).bindTarget(iv_cart) as QBadgeView
        cartBadge?.setBadgeNumber(CartManager.getInstance().totalCount)
        cartBadge?.setBadgeBackgroundColor(resources.getColor(R.color.text_money_red))

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_time_limit
    }

    override fun getTitleText(): String {
        return "限时特惠"
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Updates the badge from CartManager's total and passes the event's carts to the adapter
     * installed by onSuccess.
     */
    @Subscribe
    fun refreshGlobalCartData(event: RefreshGlobalCartData) {
        cartBadge?.setBadgeNumber(CartManager.getInstance().totalCount)
        val adapter = recyclerView.adapter as DiscountGoodsAdapter
        adapter.notifyCartChanged(event.carts)
    }
}
