/*
 * Shows goods results either for a search keyword or for a category, with one or more
 * SearchResultFragment pages in a ViewPager. initData reads the intent extras and takes one of
 * three paths: a single category page when KEY_FROM is 1, a single keyword page, or a tabbed page
 * built once CategoryRepository has loaded the category tree. Every page created is appended to
 * the shared fragments list, and both the price-sort toggle and the cart refresh event are sent to
 * each entry in it. The @Subscribe handlers keep the cart badge current and, only while the
 * activity is resumed, fly a product image along a curve to the cart icon. addCartInMainEvent
 * stores the icon's window position in location before startFlyAnimation reads it.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.BJCircleImageView
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Category
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.cart.CartModel
import com.solleza.fresh.mall.category.CategoryRepository
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.event.AddCartInMainEvent
import com.solleza.fresh.mall.event.RefreshGlobalCartData
import com.solleza.fresh.mall.goods.presenter.SearchPresenter
import com.solleza.fresh.mall.goods.ui.fragment.SearchResultFragment
import com.solleza.fresh.mall.home.adapter.HomeFragmentAdapter
import com.solleza.fresh.mall.main.ui.activity.MainActivity
import com.solleza.fresh.mall.widget.DachshundTabLayout
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import q.rorbin.badgeview.QBadgeView

class SearchResultActivity : BaseActivity(), SearchPresenter.SearchView {

    /**
     * Bound to the cart icon in initData and null before that, which is why refreshGlobalCartData
     * uses safe calls on it.
     */
    private var cartBadge: QBadgeView? = null

    /**
     * Set true in onResume and false in onPause; addCartInMainEvent drops events while it is
     * false, so no flying image is added to a window that is not in the foreground.
     */
    private var resumed = false
    override fun getLayoutId() = R.layout.activity_search_result

    override fun initData() {

        // A missing "key" extra becomes an empty string. A missing CATEGORY extra defaults to 0.
        // When both are empty the activity finishes at once, because none of the three page paths
        // below could run.
        var key = intent.getStringExtra("key")
        searchKey = key ?: ""
        val categoryId = intent.getIntExtra("CATEGORY", 0)
        if (searchKey.isEmpty() && categoryId == 0) {
            finish()
            return
        }

        // A KEY_FROM value of 1 wins over a keyword: showCategoryPage runs even if a key was also
        // passed.
        var fromKey = intent.getIntExtra("KEY_FROM", 0)


        findViewById<View>(R.id.tv_price_sort).setOnClickListener {
            onPriceSortClicked()
        }

        // In category mode, where there is no keyword, this opens SearchActivity before finishing.
        // With a keyword it only finishes.
        findViewById<TextView>(R.id.tv_search).setOnClickListener {
            if (searchKey.isEmpty()) {
                startActivity(Intent(this, SearchActivity::class.java))
            }
            finish()
        }

        // bindTarget returns the badge interface, so it is cast back to QBadgeView. The first
        // count comes from CartManager, and refreshGlobalCartData updates it later.
        cartBadge = QBadgeView(this).bindTarget(findViewById<ImageView>(R.id.iv_cart)) as QBadgeView
        cartBadge?.setBadgeBackgroundColor(resources.getColor(R.color.text_money_red))
        cartBadge?.setBadgeNumber(CartManager.instance.totalCount)

        // page 3 of MainActivity is the cart
        findViewById<ImageView>(R.id.iv_cart).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }

        // Opens the same MainActivity page as the cart icon.
        findViewById<View>(R.id.tv_go_buy).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("page", 3)
            startActivity(intent)
        }

        if (fromKey == 1) {
            showCategoryPage(categoryId)
        } else if (searchKey.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_search).text = searchKey
            showSearchPage(searchKey)
        } else if (categoryId != 0) {
            // The tabs depend on the category tree, so onCategoryIdSet can only run in the success
            // callback. On failure the message is shown as a toast through onResult.
            var repository = CategoryRepository()
            repository.loadCategories(object : ModelCallback<List<Category>> {
                override fun onSuccess(categories: List<Category>) {
                    this@SearchResultActivity.categories = categories as ArrayList<Category>
                    onCategoryIdSet(categoryId)
                }

                override fun onFailure(message: String) {
                    onResult(message)
                }

            })
        }


    }

    override fun getTitleText() = ""

    override fun showResult(result: SearchResult) {

    }

    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    /**
     * The keyword from the intent, empty in category mode. It also serves as the only page title
     * in showCategoryPage.
     */
    private var searchKey = ""
    private var categories = ArrayList<Category>()

    /**
     * Scans the top-level categories and their direct children for categoryId. A top-level match
     * makes that category both parent and child. A child match selects the child and its parent. A
     * later match overwrites an earlier one, and with no match both stay as fresh Category()
     * instances. Example: tree [A(1){B(5), C(6)}] and id 6 gives selected A and selectedChild C.
     */
    private fun onCategoryIdSet(categoryId: Int) {
        var selected = Category()
        var selectedChild = Category()
        for (i in categories) {
            if (i.categoryId == categoryId) {
                selected = i
                selectedChild = i
            } else {
                for (j in i.children) {
                    if (j.categoryId == categoryId) {
                        selectedChild = j
                        selected = i
                    }
                }
            }
        }
        // Builds one page for the parent id, then one page per child. With children B and C and C
        // selected, C sits at index 1, so current becomes 2. If the parent itself matched, current
        // stays 0 unless a child shares its id.
        findViewById<DachshundTabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE

        var frags = ArrayList<String>()
        frags.add("\u5168\u90e8")
        var fragment = SearchResultFragment()
        var bundle = Bundle()
        // Stored as a boxed Integer through putSerializable; showCategoryPage uses putInt for the
        // same key.
        bundle.putSerializable("KEY_CATEGORY_ID", Integer.valueOf(selected.categoryId))
        fragment.arguments = bundle
        fragments.add(fragment)
        var index = 0
        var current = 0
        for (i in selected.children) {
            frags.add(i.categoryName)
            // tab 0 is the "all" tab, so child tabs start at 1
            if (i.categoryId == selectedChild.categoryId) current = index + 1
            var fragment = SearchResultFragment()
            var bundle = Bundle()
            bundle.putSerializable("KEY_CATEGORY_ID", Integer.valueOf(i.categoryId))
            fragment.arguments = bundle
            fragments.add(fragment)
            index++
        }
        var adapter = HomeFragmentAdapter(supportFragmentManager, fragments, frags)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // With N children there are N+1 pages, so a limit of N keeps every page alive from any
        // position.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = selected.children.size
        findViewById<ViewPager>(R.id.viewPager).currentItem = current
        findViewById<DachshundTabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
    }

    /**
     * Only the first tip is shown. An empty list hides the banner. Closing it hides it only until
     * the next cart refresh brings back tips.
     */
    private fun showAds(tips: List<String>) {
        if (tips.isEmpty()) {
            findViewById<View>(R.id.layout_ad).visibility = View.GONE
        } else {
            findViewById<View>(R.id.layout_ad).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_ad).text = tips[0]
            findViewById<ImageView>(R.id.iv_ad_close).setOnClickListener {
                findViewById<View>(R.id.layout_ad).visibility = View.GONE
            }
        }

    }

    /**
     * Holds every page created by showSearchPage, showCategoryPage or onCategoryIdSet. It stays
     * empty until one of those has run, so the broadcasts to it do nothing before then.
     */
    private val fragments = ArrayList<SearchResultFragment>()

    /**
     * Keyword mode: a single page with the tab strip hidden, titled with the keyword.
     */
    private fun showSearchPage(searchKey: String) {
        findViewById<DachshundTabLayout>(R.id.tabLayout).visibility = View.GONE
        var fragment = SearchResultFragment()
        var bundle = Bundle()
        bundle.putString("KEY_SEARCH_KEY", searchKey)
        fragment.arguments = bundle
        fragments.add(fragment)
        var frags = ArrayList<String>()
        frags.add(searchKey)
        var adapter = HomeFragmentAdapter(supportFragmentManager, fragments, frags)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 1
    }

    /**
     * Same single-page layout, filtered by category id; its title is searchKey, which may be empty
     * here.
     */
    private fun showCategoryPage(categoryId: Int) {
        findViewById<DachshundTabLayout>(R.id.tabLayout).visibility = View.GONE
        var fragment = SearchResultFragment()
        var bundle = Bundle()
        bundle.putInt("KEY_CATEGORY_ID", categoryId)
        fragment.arguments = bundle
        fragments.add(fragment)
        var frags = ArrayList<String>()
        frags.add(searchKey)
        var adapter = HomeFragmentAdapter(supportFragmentManager, fragments, frags)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 1
    }


    /**
     * Alternates between 3 and 2 and only decides which arrow icon is shown next.
     */
    private var sortOrder = 3

    /**
     * Trace: starting at 3, the first click shows ic_sort_down and sets 2, and the second shows
     * ic_sort_up and sets 3 again. Bounds must be set because setCompoundDrawables, unlike its
     * WithIntrinsicBounds form, draws nothing without them.
     */
    private fun onPriceSortClicked() {
        // Every page toggles its price sort on each click.
        fragments.forEach {
            it.togglePriceSort()
        }
        var drawable = if (sortOrder == 3) resources.getDrawable(R.mipmap.ic_sort_down) else resources.getDrawable(R.mipmap.ic_sort_up)
        sortOrder = if (sortOrder == 3) 2 else 3
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        findViewById<TextView>(R.id.tv_price_sort).setCompoundDrawables(null, null, drawable, null)
    }

    @Subscribe
    fun addCartInMainEvent(event: AddCartInMainEvent) {
        if (!resumed) {
            return;
        }
        // The Path-based ObjectAnimator.ofFloat overload used in startFlyAnimation needs API 21,
        // so older devices get no animation. The location filled here is what startFlyAnimation
        // reads.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            var cartIcon = findViewById<ImageView>(R.id.iv_cart)
            cartIcon.getLocationInWindow(location)

            var x = event.x
            var y = event.y

            var pic = event.pic
            startFlyAnimation(x, y, pic)

        }
    }

    private val location = IntArray(2)

    /**
     * The end point is the cart icon's window position. The quadratic control point lies 200 px
     * right of it and 610 px above it. Example: icon at (900, 1700) gives control (1100, 1090) and
     * end (900, 1700), with the start taken from the event.
     */
    private fun startFlyAnimation(startX: Int, startY: Int, picUrl: String) {

        var endX = 0 + location[0]
        var endY = 0 + location[1]

        var midX = 200 + location[0]
        var midY = -610 + location[1]

        // curve from the tapped item up and over to the cart icon
        var path = Path()
        path.moveTo(startX.toFloat(), startY.toFloat())
        path.quadTo(midX.toFloat(), midY.toFloat(), endX.toFloat(), endY.toFloat())

        // The image is first placed at the start point through margins, and the path animator then
        // drives its x and y.
        val imageView: BJCircleImageView = addFloatingImage(startX, startY)

        val setA = AnimatorSet()
        val animator = ObjectAnimator.ofFloat(imageView, "x", "y", path)

        val rotationAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0.0f, 120.0f)
        val scaleXAnimator = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 0.2f)
        val scaleYAnimator = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 0.2f)
        val alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.2f)

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            // Removes the overlay that wraps the image once the path animation ends, so each
            // flight leaves no layer behind.
            override fun onAnimationEnd(animation: Animator) {
                window.decorView.let {
                    val decorView = it as ViewGroup
                    decorView.removeViewInLayout(imageView.parent as View)
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
        //加载图片
        ImageLoadUtils.loadImageOrPlaceholder(picUrl, imageView, this)
        // All five animators run together for 600 ms after a 100 ms delay. The image turns 120
        // degrees and drops to 20% scale and alpha as it travels.
        setA.playTogether(animator, rotationAnimator, scaleXAnimator, scaleYAnimator, alphaAnimator)
        setA.duration = 600
        setA.startDelay = 100
        setA.start()
    }

    /**
     * Adds a full-screen transparent LinearLayout on top of the decor view, with a 210×210 image
     * inside it placed at the given margins. The image is returned so the caller can animate it.
     */
    private fun addFloatingImage(leftMargin: Int, topMargin: Int): BJCircleImageView {

        val shadowImage = BJCircleImageView(this)
        shadowImage.setImageResource(R.mipmap.place_holder)
        shadowImage.scaleType = ImageView.ScaleType.CENTER_CROP

        val activityView = window.decorView
        val activityViewGroup = activityView as ViewGroup
        //创建一个LinearLayout
        val linearLayout = LinearLayout(this)
        val linLayParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        linearLayout.layoutParams = linLayParam
        linearLayout.id = Integer.MAX_VALUE - 1
        linearLayout.setBackgroundResource(android.R.color.transparent)
        activityViewGroup.addView(linearLayout)

        val layoutParams = LinearLayout.LayoutParams(210, 210)
        layoutParams.leftMargin = (leftMargin)
        layoutParams.topMargin = (topMargin)
        shadowImage.layoutParams = layoutParams
        linearLayout.addView(shadowImage)

        // Tapping the overlay removes it early, before the animation end handler does.
        linearLayout.setOnClickListener { activityViewGroup.removeViewInLayout(linearLayout) }

        return shadowImage
    }

    companion object {}

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()

        resumed = true
    }

    /**
     * Updates the badge, then asks CartModel to validate the selected cart items and shows any
     * returned tips in the banner. Failures are ignored. The event's carts are passed on to every
     * page.
     */
    @Subscribe
    fun refreshGlobalCartData(event: RefreshGlobalCartData) {
        cartBadge?.setBadgeNumber(CartManager.instance.totalCount)
        var model = CartModel()
        model.validateSelected(CartManager.instance.cartList, object : ModelCallback<List<String>> {
            override fun onSuccess(tips: List<String>) {
                showAds(tips)
            }

            override fun onFailure(message: String?) {

            }

        })
        if (!fragments.isEmpty()) {
            fragments.forEach {
                it.updateCarts(event.carts)
            }
        }
    }

}
