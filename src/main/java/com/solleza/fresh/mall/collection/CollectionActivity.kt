/*
 * Shows a two-tab screen of goods: favorites on the first tab and frequently bought goods on the
 * second, both loaded by a GoodsCollectionPresenter that initData starts. The presenter calls back
 * into showFavorites and showBrowsed. showFavorites puts its list on screen at once, while browsed
 * goods are only stored until the second tab is picked through showTabGoods. EventBus subscribers
 * handle the cart. An add-to-cart event flies a thumbnail along a curve to the cart icon, and a
 * cart refresh updates the badge and the adapter's per-item cart counts.
 */
package com.solleza.fresh.mall.collection

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.BJCircleImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.collection.adapter.CollectAdapter
import com.solleza.fresh.mall.collection.favorite.GoodsCollectionPresenter
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.AddCartInSubEvent
import com.solleza.fresh.mall.event.RefreshGlobalCartData
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import kotlinx.android.synthetic.main.activity_collection.*
import org.greenrobot.eventbus.Subscribe
import q.rorbin.badgeview.QBadgeView

class CollectionActivity : BaseActivity(), GoodsCollectionPresenter.GoodsCollectionView{

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    override fun showBrowsed(goods: MutableList<GoodsDetail>) {
        // Only stores the list; it reaches rv_goods when tab 1 is selected in showTabGoods.
        commonGoods = goods
    }

    @Subscribe
    fun addCartInSubEvent(event: AddCartInSubEvent) {
        // The animation is skipped below Lollipop because ObjectAnimator.ofFloat with two property
        // names and a Path needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Refreshes the cart icon's screen coordinates before each flight, so the curve ends
            // where the icon is now.
            iv_cart.getLocationOnScreen(cartLocation)
            flyToCart(event.x, event.y, event.pic)
        }
    }

    override fun showFavorites(goods: MutableList<GoodsDetail>) {
        this.favGoods = goods
        rv_goods.goodsList = this.favGoods
        rv_goods.animationAble = false
        // The empty text replaces the list whenever the favorites come back empty.
        if (rv_goods.isGoodsListEmpty()) {
            rv_goods.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        } else {
            rv_goods.visibility = View.VISIBLE
            tv_empty.visibility = View.GONE
        }
    }

    private val presenter = GoodsCollectionPresenter(this)

    private var favGoods: MutableList<GoodsDetail> = mutableListOf()
    private var commonGoods: MutableList<GoodsDetail> = mutableListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_collection
    }

    override fun getTitleText(): String {
        return "我的收藏夹"
    }

    private fun flyToCart(x: Int, y: Int, goodsPic: String) {
        val path = Path()
        path.moveTo(x.toFloat(), y.toFloat())
        // The control point is 200 px right of and 610 px above the cart, so the path bows upward
        // before it lands on the icon's top-left corner; with the cart at (900, 1700) the control
        // point is (1100, 1090).
        path.quadTo(cartLocation[0] + 200f, cartLocation[1] - 610f, cartLocation[0].toFloat(), cartLocation[1].toFloat()) // 设置二次曲线的路径

        // Adds a full-screen overlay to the decor view, which must be removed when the flight
        // ends.
        val circleImageView = createFlyView(x, y)

        val set = AnimatorSet()

        // Drives both x and y along the path.
        val pathAnimator = ObjectAnimator.ofFloat(circleImageView, "x", "y", path)
        val rotationAnimation = ObjectAnimator.ofFloat(circleImageView, "rotation"
                , 0.0f, 120f)
        val scaleX = ObjectAnimator.ofFloat(circleImageView, "scaleX", 1f, 0.2f)
        val scaleY = ObjectAnimator.ofFloat(circleImageView, "scaleY", 1f, 0.2f)

        val alpha = ObjectAnimator.ofFloat(circleImageView, "alpha", 1f, 0.2f)
        // Only the path animator has a listener; every animator in the set shares the same
        // duration and delay, so its end marks the end of the whole flight.
        pathAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                val rootView = window.decorView as ViewGroup
                // Removes the overlay parent rather than the image alone, so the full-screen layer
                // stops covering the screen.
                val linearLayout = circleImageView.parent as View
                rootView.removeViewInLayout(linearLayout)
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        })
        // The goods picture loads over the placeholder set in createFlyView.
        ImageLoadUtils.loadImage(goodsPic, circleImageView, this)
        set.playTogether(pathAnimator, rotationAnimation, scaleX, scaleY, alpha)
        set.duration = 600
        // With this delay and duration, the flight runs from 100 ms to 700 ms after start().
        set.startDelay = 100
        set.start()
    }

    /**
     * Wraps the image in a transparent, full-screen LinearLayout on the decor view and places it
     * with margins, so its top-left starts at the (x, y) passed in from the event.
     */
    private fun createFlyView(x: Int, y: Int): BJCircleImageView {
        val circleImageView = BJCircleImageView(this)
        circleImageView.setImageResource(R.mipmap.place_holder)
        val rootView = window.decorView as ViewGroup
        val linearLayout = LinearLayout(this)
        linearLayout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        linearLayout.id = Integer.MAX_VALUE - 1
        linearLayout.setBackgroundResource(android.R.color.transparent)
        rootView.addView(linearLayout)
        // The size is 210 by 210 raw pixels, not scaled by density.
        val layoutParams = LinearLayout.LayoutParams(70 * 3, 70 * 3)
        layoutParams.leftMargin = x
        layoutParams.topMargin = y
        circleImageView.layoutParams = layoutParams
        linearLayout.addView(circleImageView)
        // Tapping the overlay removes it before the animation's end listener would.
        linearLayout.setOnClickListener(RemoveViewOnClickListener(rootView, linearLayout))
        return circleImageView
    }

    /**
     * Position 0 shows favorites and 1 shows the browsed list; any other position keeps the
     * current list but still re-checks emptiness.
     */
    private fun showTabGoods(position: Int) {
        when (position) {
            0 -> rv_goods.goodsList = this.favGoods
            1 -> rv_goods.goodsList = this.commonGoods
            else -> {

            }
        }
        if (rv_goods.isGoodsListEmpty()) {
            rv_goods.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        } else {
            rv_goods.visibility = View.VISIBLE
            tv_empty.visibility = View.GONE
        }
    }


    override fun initData() {
        tabLayout.addTab(tabLayout.newTab().setText("收藏商品"))
        tabLayout.addTab(tabLayout.newTab().setText("常买商品"))

        // The empty-state button and the cart icon open MainActivity with the same "page" extra.
        tv_go_buy.setOnClickListener {
            val intent = Intent(this@CollectionActivity, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                //change the data source of the recyclerView
                //for favorite goods or common goods
                showTabGoods(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })

        // Results arrive through showBrowsed and showFavorites.
        presenter.loadBrowsed()
        presenter.loadFavorites()

        // The badge starts from CartManager's current total and is refreshed in
        // refreshGlobalCartData.
        badgeView = QBadgeView(this).bindTarget(iv_cart) as QBadgeView
        badgeView?.setBadgeNumber(CartManager.getInstance().totalCount)
        badgeView?.setBadgeBackgroundColor(resources.getColor(R.color.text_money_red))

        iv_cart.setOnClickListener {
            val intent = Intent(this@CollectionActivity, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }
    }

    /**
     * Holds the cart icon's screen x at index 0 and y at index 1, filled by getLocationOnScreen.
     */
    private val cartLocation = IntArray(2)
    private var badgeView: QBadgeView? = null


    override fun onDestroy() {
        super.onDestroy()
    }

    private class RemoveViewOnClickListener(private val rootView: ViewGroup, private val linearLayout: LinearLayout) : View.OnClickListener {

        override fun onClick(v: View) {
            rootView.removeViewInLayout(linearLayout)
        }
    }

    @Subscribe
    fun refreshGlobalCartData(event: RefreshGlobalCartData) {
        badgeView?.setBadgeNumber(CartManager.getInstance().totalCount)

        // The cast throws if rv_goods has no CollectAdapter attached.
        val collectAdapter = rv_goods.adapter as CollectAdapter
        collectAdapter.updateCartCounts(event.carts)
    }
}
