/*
 * Shows one product's detail screen. It reads goodsId from the launching intent and asks the
 * presenter to load that product; once onDetailLoaded delivers it, it builds the bottom bar (cart
 * stepper, buy button, favorite icon, cart badge) and the tab/pager pair. Cart and favorite taps
 * are sent to the presenter, whose callbacks change the shared goodsDetail copy and refresh the
 * views to match. Two subscriber methods react to bus events: token expiry clears the session and
 * opens login, and an add-to-cart event flies a thumbnail into the cart icon while the screen is
 * resumed.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.solleza.common.utils.PreferenceHelper
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.BJCircleImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.category.adapter.CategoryPagerAdapter
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.AddCartInMainEvent
import com.solleza.fresh.mall.event.SelectAllCarts
import com.solleza.fresh.mall.event.TokenInvalid
import com.solleza.fresh.mall.goods.presenter.GoodsDetailPresenter
import com.solleza.fresh.mall.goods.ui.fragment.CommentFragment
import com.solleza.fresh.mall.goods.ui.fragment.GoodsDetailFragment
import com.solleza.fresh.mall.main.ui.activity.LoginActivity
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import kotlinx.android.synthetic.main.activity_goods_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import q.rorbin.badgeview.QBadgeView

/**
 * 商品详情
 */
class GoodsDetailActivity : BaseActivity(), GoodsDetailPresenter.GoodsDetailView {

    /**
     * Built when the activity is constructed, with this activity as the view that receives every
     * callback below.
     */
    private val presenter: GoodsDetailPresenter = GoodsDetailPresenter(this)

    /**
     * Holds a blank GoodsDetail until onDetailLoaded replaces it. The cart callbacks then change
     * its cartCount in place, so that count drives the stepper and the buy button text.
     */
    private var goodsDetail = GoodsDetail()
    /**
     * Set in onCartAdded, only when the returned cart item belongs to the product shown here.
     */
    private var cart = Cart()
    private var badgeView: QBadgeView? = null

    /**
     * True between onResume and onPause; fly animations are only started while it is true.
     */
    private var resumed = false
    /**
     * Filled with iv_cart's window x,y just before each fly animation, and used as the end point
     * of the curve.
     */
    private val cartIconLocation = IntArray(2)

    override fun getLayoutId(): Int = R.layout.activity_goods_detail

    override fun getTitleText(): String {
        return "商品详情"
    }

    override fun initData() {
        iv_back.setOnClickListener {
            iv_back.visibility = View.INVISIBLE
            onBackPressed()
        }

        // A missing extra gives the default 0, which is treated as no product, so the screen
        // closes without loading anything.
        val goodsId = intent.getIntExtra("goodsId", 0)
        if (goodsId == 0) {
            finish()
            return
        }
        presenter.loadGoodsDetail(goodsId)
    }

    /**
     * Reads goodsDetail, so it must run only after onDetailLoaded has stored the loaded product.
     */
    private fun initToolbar() {
        tv_cart_num.text = goodsDetail.cartCount.toString()
        tv_go_buy.setOnClickListener {
            if (SessionManager.getInstance().isLoggedIn == false) {
                startActivity(Intent(this@GoodsDetailActivity, LoginActivity::class.java))
            } else {
                // With nothing of this product in the cart, the button adds one unit. Otherwise it
                // acts as checkout: it posts SelectAllCarts and then opens MainActivity with page
                // 3.
                when (goodsDetail.cartCount) {
                    0 -> {
                        presenter.addToCart(goodsDetail.goodsId)
                    }
                    else -> {
                        val intent = Intent(this@GoodsDetailActivity, MainActivity::class.java)
                        intent.putExtra("page", 3)
                        EventBus.getDefault().post(SelectAllCarts())
                        startActivity(intent)
                    }
                }
            }
        }

        iv_add.setOnClickListener {
            presenter.addToCart(goodsDetail.goodsId)
        }
        iv_minus.setOnClickListener {
            // At a count of 1 the item is removed outright; at any higher count updateCartItem is
            // called, and onCartUpdated then lowers the local count by one.
            if (goodsDetail.cartCount == 1) {
                presenter.removeCartItem(goodsDetail.goodsId)
            } else {
                presenter.updateCartItem(goodsDetail.goodsId)
            }
        }

        iv_collect.setImageResource(if (goodsDetail.collected) R.mipmap.ic_detail_collectioned else R.mipmap.ic_detail_un_collection)
        iv_collect.setOnClickListener { _ ->
            if (!SessionManager.getInstance().isLoggedIn) {
                startActivity(Intent(this@GoodsDetailActivity, LoginActivity::class.java))
            } else if (goodsDetail.collected) {
                presenter.removeFavorite(goodsDetail.goodsId)
            } else {
                presenter.addFavorite(goodsDetail.goodsId)
            }
        }

        // The badge shows CartManager's total across all products, not this product's cartCount.
        badgeView = QBadgeView(this).bindTarget(iv_cart) as QBadgeView
        badgeView?.setBadgeNumber(CartManager.instance.totalCount)
        badgeView?.setBadgeBackgroundColor(resources.getColor(R.color.text_money_red))
        iv_cart.setOnClickListener {
            val intent = Intent(this@GoodsDetailActivity, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }
        // Footer state, checked in this order: deleted or off-shelf disables buying and hides the
        // stepper. For an on-sale product, an ended presale only disables the button; for example,
        // nowTime 1000 with presaleEndTime 900 shows "预售结束". Zero stock disables buying and hides
        // the stepper. Otherwise the button reads add-to-cart at count 0 and checkout at any other
        // count. A status that is neither ON nor OFF leaves the layout defaults.
        if (goodsDetail.deleted || goodsDetail.status == GoodsDetail.GOODS_STATUS_OFF) {
            tv_go_buy.text = "商品已下架"
            tv_go_buy.isEnabled = false
            iv_add.visibility = View.INVISIBLE
            tv_cart_num.visibility = View.INVISIBLE
            iv_minus.visibility = View.INVISIBLE
        } else if (goodsDetail.status == GoodsDetail.GOODS_STATUS_ON) {
            if (goodsDetail.presale && goodsDetail.nowTime >= goodsDetail.presaleEndTime) {
                tv_go_buy.text = "预售结束"
                tv_go_buy.isEnabled = false
            } else if (goodsDetail.realStock == 0) {
                tv_go_buy.text = "补货中"
                tv_go_buy.isEnabled = false
                iv_add.visibility = View.INVISIBLE
                tv_cart_num.visibility = View.INVISIBLE
                iv_minus.visibility = View.INVISIBLE
            } else if (goodsDetail.cartCount == 0) {
                iv_add.visibility = View.INVISIBLE
                tv_cart_num.visibility = View.INVISIBLE
                iv_minus.visibility = View.INVISIBLE
                tv_go_buy.text = "加入购物车"
            } else {
                iv_add.visibility = View.VISIBLE
                tv_cart_num.visibility = View.VISIBLE
                iv_minus.visibility = View.VISIBLE
                tv_go_buy.text = "结算"
            }
        }
    }

    override fun onDestroy() {
        iv_back.visibility = View.INVISIBLE
        // Logs the browse event with this product's id and durationSeconds before the base class
        // tears down.
        AnalyticsHelper.instance.trackEventWithParamAndDuration(this, "EVENT_GOODS_DETAIL_BROWSE", goodsDetail.goodsId.toString(), durationSeconds)
        super.onDestroy()
    }


    /**
     * Three tabs share two pager pages: tabs 0 and 1 both show page 0 and scroll
     * goodsDetailFragment to its top or its detail section, and tab 2 shows the comment page. Both
     * fragments receive the same goodsDetail, under different keys.
     */
    private fun initTabs() {
        val fragments = ArrayList<Fragment>()

        val goodsDetailFragment = GoodsDetailFragment()
        val commentFragment = CommentFragment()

        val goodsDetailFragmentBundle = Bundle()
        goodsDetailFragmentBundle.putSerializable("KEY_GOODS_DETAIL", goodsDetail)
        goodsDetailFragment.arguments = goodsDetailFragmentBundle
        val commentFragmentBundle = Bundle()
        commentFragmentBundle.putSerializable("goods", goodsDetail)
        commentFragment.arguments = commentFragmentBundle

        fragments.add(goodsDetailFragment)
        fragments.add(commentFragment)

        viewPager.adapter = CategoryPagerAdapter(supportFragmentManager, fragments)
        // A limit of 2 covers both pages, so neither fragment is destroyed when tabs switch.
        viewPager.offscreenPageLimit = 2
        viewPager.setScroll(false)
        tabLayout.addTab(tabLayout.newTab().setText("商品"))
        tabLayout.addTab(tabLayout.newTab().setText("详情"))
        tabLayout.addTab(tabLayout.newTab().setText("评价"))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                tabLayout.setCurrentPosition(tab.position)
                when (tab.position) {
                    0 -> {
                        viewPager.currentItem = 0
                        goodsDetailFragment.showTopPage()
                    }

                    1 -> {
                        viewPager.currentItem = 0
                        goodsDetailFragment.showDetailPage()
                    }

                    2 -> viewPager.currentItem = 1
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Acts only while logged in, so a repeated event after the session is cleared does nothing. It
     * wipes the session, the auto-login flag and the local cart, drops the WeChat account, and
     * then replaces this screen with login.
     */
    @Subscribe
    fun tokenInvalid(event: TokenInvalid) {
        if (SessionManager.getInstance().isLoggedIn) {
            SessionManager.getInstance().clearSession()
            PreferenceHelper.put(this, "solleza", "isAuto", false)
            CartManager.instance.clearCart()
            val wechat = ShareSDK.getPlatform(Wechat.NAME)
            wechat.removeAccount(true)
            finish()
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * getTabAt returns null for an out-of-range index, so such a call does nothing. A valid
     * select() fires the listener set up in initTabs.
     */
    fun selectTab(tab: Int) {
        // 根据TabLayout获取指定索引的Tab
        val tabAt = tabLayout.getTabAt(tab)
        if (tabAt != null) {
            tabAt.select()
        }
    }

    @Subscribe
    fun addCartInMainEvent(event: AddCartInMainEvent) {
        // ObjectAnimator.ofFloat with a Path needs API 21 (LOLLIPOP). The cart icon position is
        // read fresh each time, because the animation's end point depends on it.
        if (resumed && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            iv_cart.getLocationInWindow(cartIconLocation)
            startFlyAnimation(event.x, event.y, event.pic)
        }
    }

    /**
     * Adds a full-screen transparent LinearLayout on top of the decor view and places a 210×210 px
     * image in it at the given margins. The returned image's parent is that overlay, which the
     * animation end handler removes.
     */
    private fun createFlyingView(leftMargin: Int, topMargin: Int): BJCircleImageView {
        val flyingImg = BJCircleImageView(this)
        flyingImg.setImageResource(R.mipmap.place_holder)

        val root = window.decorView as ViewGroup

        val layout = LinearLayout(this)
        layout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        layout.id = Integer.MAX_VALUE - 1
        layout.setBackgroundResource(android.R.color.transparent)
        root.addView(layout)

        val lp = LinearLayout.LayoutParams(210, 210)

        lp.leftMargin = leftMargin
        lp.topMargin = topMargin

        flyingImg.layoutParams = lp

        layout.addView(flyingImg)

        // Tapping the overlay also removes it, so it can be cleared by hand if the animation end
        // handler does not run.
        layout.setOnClickListener(RemoveViewClickListener(root, layout))

        return flyingImg
    }

    private class RemoveViewClickListener constructor(private val root: ViewGroup, private val layout: LinearLayout) : View.OnClickListener {

        override fun onClick(view: View) {
            // removeViewInLayout detaches the overlay without asking for a new layout pass.
            root.removeViewInLayout(layout)
        }
    }

    /**
     * Moves the image along a quadratic curve from the event point to the cart icon. The control
     * point sits 200 px right of and 610 px above the icon; for an icon at (900, 1700) that gives
     * a control point of (1100, 1090), so the image arcs upward before dropping in.
     */
    private fun startFlyAnimation(startX: Int, startY: Int, image: String) {
        val controlX = cartIconLocation[0] + 200
        val controlY = cartIconLocation[1] - 610

        val path = Path()
        path.moveTo(startX.toFloat(), startY.toFloat())
        path.quadTo(controlX.toFloat(), controlY.toFloat(), cartIconLocation[0].toFloat(), cartIconLocation[1].toFloat())

        val flyingView = createFlyingView(startX, startY)
        val set = AnimatorSet()
        // 使用path
        val animatorX = ObjectAnimator.ofFloat(flyingView, "x", "y", path)
        val animatorRotation = ObjectAnimator.ofFloat(flyingView, "rotation", 0.0f, 120.0f)
        val animatorScaleX = ObjectAnimator.ofFloat(flyingView, "scaleX", 1.0f, 0.2f)
        val animatorScaleY = ObjectAnimator.ofFloat(flyingView, "scaleY", 1.0f, 0.2f)
        val animatorAlpha = ObjectAnimator.ofFloat(flyingView, "alpha", 1.0f, 0.2f)
        // 动画监听
        animatorX.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                val root = window.decorView as ViewGroup
                // The flying view's parent is the overlay from createFlyingView, so this removes
                // the whole overlay, not just the image.
                val view = flyingView.parent as View
                root.removeViewInLayout(view)
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
        // The placeholder set in createFlyingView stays visible until the product image loads.
        ImageLoadUtils.loadImageOrPlaceholder(image, flyingView, this)
        // All five animators run together for 600 ms after a 100 ms delay. The image ends rotated
        // 120°, scaled to 20% and at 20% opacity.
        set.playTogether(animatorX, animatorRotation, animatorScaleX, animatorScaleY, animatorAlpha)
        set.duration = 600
        set.startDelay = 100
        set.start()
    }

    override fun onDetailsLoaded(goods: List<GoodsDetail>) {

    }

    /**
     * The product is stored before initToolbar and initTabs run, because both read goodsDetail. A
     * further request then asks for details of a one-element id list.
     */
    override fun onDetailLoaded(goodsInfoDetail: GoodsDetail) {
        this.goodsDetail = goodsInfoDetail
        initToolbar()
        initTabs()
        presenter.loadGoodsDetails(listOf(goodsInfoDetail.goodsId))
    }

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    /**
     * The badge is refreshed for any added item. The local count is set to the server's goodsNum,
     * not incremented, and the stepper and checkout text appear only when the item is this
     * product.
     */
    override fun onCartAdded(cart: Cart) {
        badgeView?.setBadgeNumber(CartManager.instance.totalCount)
        if (cart.goodsId == goodsDetail.goodsId) {
            goodsDetail.cartCount = cart.goodsNum
            this.cart = cart
            tv_cart_num.text = goodsDetail.cartCount.toString()
            iv_add.visibility = View.VISIBLE
            tv_cart_num.visibility = View.VISIBLE
            iv_minus.visibility = View.VISIBLE
            tv_go_buy.text = "结算"

            AnalyticsHelper.instance.trackEventWithParam(this, "EVENT_GOODS_DETAIL_ADD_CART", goodsDetail.goodsId.toString())
        }
    }

    override fun onCartUpdated() {
        // Lowers the local count by exactly one, matching a single minus tap. For example, 3
        // becomes 2 and keeps the stepper shown, while 1 becomes 0 and returns the footer to
        // add-to-cart.
        goodsDetail.cartCount = goodsDetail.cartCount - 1
        if (goodsDetail.cartCount == 0) {
            tv_cart_num.text = "0"
            iv_add.visibility = View.INVISIBLE
            tv_cart_num.visibility = View.INVISIBLE
            iv_minus.visibility = View.INVISIBLE
            tv_go_buy.text = "加入购物车"
        } else {
            tv_cart_num.text = goodsDetail.cartCount.toString()
            iv_add.visibility = View.VISIBLE
            tv_cart_num.visibility = View.VISIBLE
            iv_minus.visibility = View.VISIBLE
            tv_go_buy.text = "结算"
        }
        badgeView?.setBadgeNumber(CartManager.instance.totalCount)
    }

    override fun onCartCleared() {
        // The count is forced to 0 just before the check, so only the first branch runs here.
        goodsDetail.cartCount = 0
        if (goodsDetail.cartCount == 0) {
            tv_cart_num.text = "0"
            iv_add.visibility = View.INVISIBLE
            tv_cart_num.visibility = View.INVISIBLE
            iv_minus.visibility = View.INVISIBLE
            tv_go_buy.text = "加入购物车"
        } else {
            tv_cart_num.text = goodsDetail.cartCount.toString()
            iv_add.visibility = View.VISIBLE
            tv_cart_num.visibility = View.VISIBLE
            iv_minus.visibility = View.VISIBLE
            tv_go_buy.text = "结算"
        }
        badgeView?.setBadgeNumber(CartManager.instance.totalCount)
    }

    override fun onFavorited() {
        // The local flag is updated as well, so the next tap on the favorite icon picks the
        // opposite request.
        goodsDetail.collected = true
        iv_collect.setImageResource(R.mipmap.ic_detail_collectioned)
    }

    override fun onFavoriteRemoved() {
        goodsDetail.collected = false
        iv_collect.setImageResource(R.mipmap.ic_detail_un_collection)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the flag here stops addCartInMainEvent from animating while the screen is not
        // in the foreground.
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    companion object
}
