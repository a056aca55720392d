/*
 * Shows one product's detail screen. On every resume it reads a GoodsDetail from the fragment
 * arguments, fills the name, price, attributes, rating, comments, detail pictures, presale and
 * gift sections, and starts the banner and a promotion countdown. It then asks the presenter to
 * load goods details for the current goodsId, and the presenter answers through onDetailsLoaded,
 * which fills a horizontal list whose rows can add to the cart or open another detail screen. The
 * countdown runs on a Timer thread and posts each tick through handler to update the views. The
 * Timer is replaced on each render and cancelled in onDestroyView.
 */
package com.solleza.fresh.mall.goods.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bigkoo.convenientbanner.ConvenientBanner
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.solleza.common.utils.StatusBarHelper
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.RatingBar
import com.solleza.common.widget.SquaredFrameLayout
import com.solleza.common.widget.dscroll.Page
import com.solleza.common.widget.dscroll.PageBehavior
import com.solleza.common.widget.dscroll.PageContainer
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.Comment
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.AddCartInMainEvent
import com.solleza.fresh.mall.goods.presenter.GoodsDetailPresenter
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import com.solleza.fresh.mall.main.ui.activity.LoginActivity

import org.greenrobot.eventbus.EventBus

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Must be hosted by GoodsDetailActivity, because the activity is cast to it to switch tabs and to
 * pass on cart results. Its arguments must hold a GoodsDetail under "KEY_GOODS_DETAIL".
 */
class GoodsDetailFragment : Fragment(), GoodsDetailPresenter.GoodsDetailView {

    private lateinit var rootView: View
    /**
     * The presenter gets this fragment as its view, so its results come back through the
     * GoodsDetailView overrides below.
     */
    private val presenter = GoodsDetailPresenter(this) //商品 详情
    /**
     * Starts as an empty GoodsDetail and is replaced in renderGoodsDetail. The countdown task and
     * the banner click handlers read it later.
     */
    private var goodsDetail: GoodsDetail = GoodsDetail()

    /**
     * Created with the fragment, so it posts to the Looper of the thread that built the fragment.
     * The countdown uses it to leave the Timer thread before touching views.
     */
    private val handler = Handler()
    /**
     * Holds the Timer of the running countdown, so a new render or onDestroyView can cancel it.
     */
    private var countdownTimer: Timer? = null
    private fun fillCommentView(view: View, comment: Comment) {
        // Masks the name to its first and last character, so "abcd" becomes "a***d". A
        // one-character name such as "a" gives "a***a", and an empty name gives an empty string.
        val hiddedName = if (comment.raterName.isNotEmpty()) {
            String.format("%s***%s", comment.raterName.substring(0, 1), comment.raterName.substring(comment.raterName.length - 1, comment.raterName.length))
        } else {
            ""

        }
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The masked name is shown only when anonymous is exactly 1. Any other value shows the
        // full raterName.
        view.findViewById<TextView>(ViewIds.tv_comment_name).text = if (comment.anonymous == 1) hiddedName else comment.raterName
        view.findViewById<TextView>(ViewIds.tv_comment_rate_star).text = comment.rateStar.toString()
        // Only the date part of rateTime is shown, in the default locale.
        view.findViewById<TextView>(ViewIds.tv_comment_time).text = df.format(comment.rateTime)
        view.findViewById<RatingBar>(ViewIds.comment_rating_bar).setStar(comment.rateStar.toFloat())
        view.findViewById<TextView>(ViewIds.tv_comment_content).text = comment.rateContent
        ImageLoadUtils.loadCornerImage(comment.avatar, view.findViewById(ViewIds.iv_avatar), activity)
        // Each of the three comment pictures is made visible and loaded only when its URL is
        // non-empty. This method never hides them.
        if (comment.ratePic1.isNotEmpty()) {
            view.findViewById<ImageView>(ViewIds.iv_comment_pic_1).visibility = View.VISIBLE
            ImageLoadUtils.loadImageCached(comment.ratePic1, view.findViewById(ViewIds.iv_comment_pic_1), activity)
        }

        if (comment.ratePic2.isNotEmpty()) {
            view.findViewById<ImageView>(ViewIds.iv_comment_pic_2).visibility = View.VISIBLE
            ImageLoadUtils.loadImageCached(comment.ratePic2, view.findViewById(ViewIds.iv_comment_pic_2), activity)
        }

        if (comment.ratePic3.isNotEmpty()) {
            view.findViewById<ImageView>(ViewIds.iv_comment_pic_3).visibility = View.VISIBLE
            ImageLoadUtils.loadImageCached(comment.ratePic3, view.findViewById(ViewIds.iv_comment_pic_3), activity)
        }
    }


    private fun fillRecommendView(view: View, detail: GoodsDetail) {
        view.findViewById<TextView>(ViewIds.tv_name_recommend).text = detail.goodsName
        // Reads pictures[0], so each recommended item needs at least one picture.
        ImageLoadUtils.loadImageOrPlaceholder(detail.pictures[0], view.findViewById(ViewIds.iv_pic_recommend), activity)

        // A promotion exists when promotions.goodsId is non-zero. A VIP-only promotion shows
        // finalPrice only to a logged-in VIP and currentPrice to everyone else. A promotion that
        // is not VIP-only shows finalPrice, and with no promotion the row shows currentPrice.
        if (detail.promotions.goodsId != 0) {
            if (detail.promotions.vipUse) {
                if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip) {
                    view.findViewById<TextView>(ViewIds.tv_price_recommend).text = ToastUtil.formatPrice(detail.promotions.finalPrice)
                } else {
                    view.findViewById<TextView>(ViewIds.tv_price_recommend).text = ToastUtil.formatPrice(detail.currentPrice)
                }
            } else {
                view.findViewById<TextView>(ViewIds.tv_price_recommend).text = ToastUtil.formatPrice(detail.promotions.finalPrice)
            }

        } else {
            view.findViewById<TextView>(ViewIds.tv_price_recommend).text = ToastUtil.formatPrice(detail.currentPrice)
        }
        view.findViewById<ImageView>(ViewIds.iv_add_recommend).setOnClickListener {
            // A guest is sent to LoginActivity instead of adding to the cart.
            if (!SessionManager.getInstance().isLoggedIn) {
                startActivity(Intent(context, LoginActivity::class.java))
            } else {
                // Takes the on-screen window position of the row's picture and posts it with the
                // first picture URL as an AddCartInMainEvent. It then asks the presenter to add
                // the goods, and the presenter's result arrives in onCartAdded.
                val location = IntArray(2)
                view.findViewById<ImageView>(ViewIds.iv_pic_recommend).getLocationInWindow(location)
                EventBus.getDefault().post(AddCartInMainEvent(location[0], location[1], detail.pictures[0]))
                presenter.addToCart(detail.goodsId)
            }
        }
        // Tapping the picture opens a new detail screen for that goods, passing its id as the
        // "goodsId" extra.
        view.findViewById<ImageView>(ViewIds.iv_pic_recommend).setOnClickListener {
            var intent = Intent(context, GoodsDetailActivity::class.java)
            intent.putExtra("goodsId", detail.goodsId)
            startActivity(intent)
        }


    }

    private fun renderGoodsDetail() {
        // Re-read on every call. Since onResume calls this method, each resume resets goodsDetail
        // to what the arguments hold.
        goodsDetail = arguments.getSerializable("KEY_GOODS_DETAIL") as GoodsDetail
        rootView.findViewById<TextView>(ViewIds.tv_name).text = goodsDetail.goodsName
        if (goodsDetail.subGoodsName.isNotEmpty()) {
            rootView.findViewById<TextView>(ViewIds.tv_sub_goods_name).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ViewIds.tv_sub_goods_name).text = goodsDetail.subGoodsName
        }
        if (goodsDetail.promotions.goodsId != 0) {
            // When a promotion exists, a non-VIP user sees currentPrice if the promotion is
            // VIP-only. In every other case the user sees finalPrice. This check does not look at
            // whether the user is logged in.
            if (!SessionManager.getInstance().userRelatedInfo.vip && goodsDetail.promotions.vipUse) {
                rootView.findViewById<TextView>(ViewIds.tv_current_price).text = ToastUtil.formatPrice(goodsDetail.currentPrice)
            } else {
                rootView.findViewById<TextView>(ViewIds.tv_current_price).text = ToastUtil.formatPrice(goodsDetail.promotions.finalPrice)
            }
            rootView.findViewById<TextView>(ViewIds.tv_original_price).text = ToastUtil.formatPrice(goodsDetail.originalPrice)
            rootView.findViewById<LinearLayout>(ViewIds.layout_activity).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ViewIds.tv_sign_activity).visibility = View.VISIBLE
        } else {
            rootView.findViewById<TextView>(ViewIds.tv_current_price).text = ToastUtil.formatPrice(goodsDetail.currentPrice)
            rootView.findViewById<TextView>(ViewIds.tv_original_price).text = ToastUtil.formatPrice(goodsDetail.originalPrice)
            if (goodsDetail.originalPrice != goodsDetail.currentPrice && goodsDetail.originalPrice.isNotEmpty() && goodsDetail.originalPrice != "0") {
                rootView.findViewById<TextView>(ViewIds.tv_original_price).visibility = View.VISIBLE
                rootView.findViewById<TextView>(ViewIds.tv_split).visibility = View.VISIBLE
            } else {
                rootView.findViewById<TextView>(ViewIds.tv_original_price).visibility = View.GONE
                rootView.findViewById<TextView>(ViewIds.tv_split).visibility = View.GONE
            }
            rootView.findViewById<TextView>(ViewIds.tv_original_price).visibility = View.GONE
            rootView.findViewById<TextView>(ViewIds.tv_split).visibility = View.GONE
        }
        // A VIP-only promotion hides the activity block and its sign here. startCountdown, called
        // further down, sets layout_activity's visibility again, so the last word comes from
        // there.
        if (goodsDetail.promotions.vipUse) {
            rootView.findViewById<LinearLayout>(ViewIds.layout_activity).visibility = View.GONE
            rootView.findViewById<TextView>(ViewIds.tv_sign_activity).visibility = View.GONE
        }
        rootView.findViewById<TextView>(ViewIds.tv_original_price).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        rootView.findViewById<TextView>(ViewIds.tv_brand).text = goodsDetail.attrBrand
        rootView.findViewById<TextView>(ViewIds.tv_specification).text = goodsDetail.attrSpec
        rootView.findViewById<TextView>(ViewIds.tv_origin).text = goodsDetail.attrOrigin
        rootView.findViewById<RatingBar>(ViewIds.rating_bar).setHalfStarEnabled(true)
        rootView.findViewById<RatingBar>(ViewIds.rating_bar).setStar(goodsDetail.averageStar.toFloat())
        rootView.findViewById<RatingBar>(ViewIds.rating_bar).setmClickable(false)
        // With zero comments the count text loses its drawables, shows a fixed text and gets no
        // click handler. Otherwise tapping the comment block switches the host to tab 2.
        if (goodsDetail.commentCount == 0) {
            rootView.findViewById<TextView>(ViewIds.tv_comment_count).setCompoundDrawables(null, null, null, null)
            rootView.findViewById<TextView>(ViewIds.tv_comment_count).text = "暂无评价"
        } else {
            rootView.findViewById<TextView>(ViewIds.tv_comment_count).text = goodsDetail.commentCount.toString() + " 条评价"
            rootView.findViewById<RelativeLayout>(ViewIds.layout_comment).setOnClickListener {
                (activity as GoodsDetailActivity).selectTab(2)
            }
        }

        rootView.findViewById<RecyclerView>(ViewIds.rv_detail_pic).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val detailAdapter = ItemAdapter<String>(R.layout.item_goods_pic, goodsDetail.detailPictures, { view, t ->
            ImageLoadUtils.loadImageLogged(t.replace("min_thumbs", ""), view.findViewById(ViewIds.image), activity)
        }, null) // 商品 详情
        rootView.findViewById<RecyclerView>(ViewIds.rv_detail_pic).adapter = detailAdapter

        rootView.findViewById<RecyclerView>(ViewIds.rv_comment).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Each comment row is filled by fillCommentView.
        val commentAdapter = ItemAdapter<Comment>(R.layout.item_goods_comment, goodsDetail.comments, { view, t -> fillCommentView(view, t) }, null) // 商品 评论
        rootView.findViewById<RecyclerView>(ViewIds.rv_comment).adapter = commentAdapter

        rootView.findViewById<RecyclerView>(ViewIds.rv_detail_pic).isFocusableInTouchMode = false
        // Turning off nested scrolling makes these lists pass scrolling to their scrolling parent
        // rather than scroll inside it.
        rootView.findViewById<RecyclerView>(ViewIds.rv_detail_pic).isNestedScrollingEnabled = false
        rootView.findViewById<RecyclerView>(ViewIds.rv_detail_pic).requestFocus()
        rootView.findViewById<RecyclerView>(ViewIds.rv_comment).isFocusableInTouchMode = false
        rootView.findViewById<RecyclerView>(ViewIds.rv_comment).isNestedScrollingEnabled = false
        rootView.findViewById<RecyclerView>(ViewIds.rv_comment).requestFocus()

        // Presale shows the end time to the second and the delivery date to the day. Otherwise the
        // presale block is hidden.
        if (goodsDetail.presale) {
            rootView.findViewById<RelativeLayout>(ViewIds.layout_pre_sale).visibility = View.VISIBLE
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val dfDeliverTime = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            rootView.findViewById<TextView>(ViewIds.tv_pre_sale_end_time).text = df.format(goodsDetail.presaleEndTime)
            rootView.findViewById<TextView>(ViewIds.tv_delivery_day).text = dfDeliverTime.format(goodsDetail.persaleDeliverTime) + " 配送"
            rootView.findViewById<TextView>(ViewIds.tv_sign_pre_sale).visibility = View.VISIBLE
        } else {
            rootView.findViewById<RelativeLayout>(ViewIds.layout_pre_sale).visibility = View.GONE
        }
        // The member sign needs all four conditions: logged in, VIP, a promotion present, and that
        // promotion VIP-only.
        if (SessionManager.getInstance().isLoggedIn && SessionManager.getInstance().userRelatedInfo.vip && goodsDetail.promotions.goodsId != 0 && goodsDetail.promotions.vipUse) {
            rootView.findViewById<TextView>(ViewIds.tv_sign_member).visibility = View.VISIBLE
        }
        // The first page is given the banner and a PageScrollListener that copies its scrollY into
        // limitY. The container reports reaching its top or bottom, which selects tab 0 or tab 1
        // in the host.
        val page = rootView.findViewById<View>(ViewIds.pageOne) as Page
        page.setBannerView(rootView.findViewById(ViewIds.banner_pics))
        page.setOnScrollChangeListener(PageScrollListener(page))
        val container = rootView.findViewById<View>(ViewIds.pageContainer) as PageContainer
        container.setOnPageChanged(object : PageBehavior.OnPageChanged {
            override fun onPageTop() {
                (activity as GoodsDetailActivity).selectTab(0)
            }

            override fun onPageBottom() {
                (activity as GoodsDetailActivity).selectTab(1)
            }
        })

        // The creator makes a new BannerImageHolder for each banner page.
        val holderCreator = CBViewHolderCreator<Any> { BannerImageHolder() }

        // One banner page per entry of goodsDetail.pictures, with the two mipmaps as the indicator
        // dots. The banner turns pages every 5000 ms.
        rootView.findViewById<ConvenientBanner<String>>(ViewIds.banner_pics).setPages(holderCreator, goodsDetail.pictures)
                .setPageIndicator(intArrayOf(R.mipmap.dot_normal, R.mipmap.dot_select))
        rootView.findViewById<ConvenientBanner<String>>(ViewIds.banner_pics).startTurning(5000L)
        // Called after the price block is set, so its visibility choice for layout_activity wins.
        startCountdown()
        // view is non-null here because this method only runs from onResume, after onCreateView
        // has returned rootView.
        view!!.findViewById<TextView>(ViewIds.tv_to_comment).setOnClickListener {
            (activity as GoodsDetailActivity).selectTab(2)
        }
        // The shortcut to the comments is only made visible when there is at least one comment. It
        // is not hidden here otherwise.
        if (goodsDetail.commentCount > 0)
            view!!.findViewById<FrameLayout>(ViewIds.layout_to_comment).visibility = View.VISIBLE
        // On every layout pass of the banner, the "place" view's height is set to the banner's
        // current height, keeping the two the same.
        rootView.findViewById<SquaredFrameLayout>(ViewIds.layout_banner).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            var layoutParams = rootView.findViewById<View>(ViewIds.place).layoutParams
            layoutParams.height = rootView.findViewById<SquaredFrameLayout>(ViewIds.layout_banner).height
            rootView.findViewById<View>(ViewIds.place).layoutParams = layoutParams
        }
        // The gift block appears only for goods with present set. Tapping it opens the detail
        // screen of presentGoods by its goodsId.
        if (goodsDetail.present) {
            rootView.findViewById<TextView>(ViewIds.tv_sign_gift).visibility = View.VISIBLE
            rootView.findViewById<LinearLayout>(ViewIds.layout_gift).visibility = View.VISIBLE
            rootView.findViewById<View>(ViewIds.gap_gift).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ViewIds.tv_gift_name).text = goodsDetail.presentGoods.goodsName
            rootView.findViewById<LinearLayout>(ViewIds.layout_gift).setOnClickListener {
                val intent = Intent(activity, GoodsDetailActivity::class.java)
                intent.putExtra("goodsId", goodsDetail.presentGoods.goodsId)
                context.startActivity(intent)
            }
        }

    }

    private fun startCountdown() {
        // Only a promotion that is not VIP-only gets a countdown. In the other cases the activity
        // block is hidden and no Timer is started.
        if (goodsDetail.promotions.goodsId != 0 && !goodsDetail.promotions.vipUse) {
            rootView.findViewById<LinearLayout>(ViewIds.layout_activity).visibility = View.VISIBLE
            rootView.findViewById<TextView>(ViewIds.tv_sign_activity).visibility = View.VISIBLE
            // only one countdown may tick at a time, or the remaining time runs down too fast
            countdownTimer?.cancel()
            val timer = Timer()
            countdownTimer = timer
            val updateTask = Runnable {
                // The tick advances goodsDetail's own nowTime by the Timer period of 1000 ms, so
                // the countdown follows the value loaded with the goods rather than the device
                // clock.
                goodsDetail.nowTime = goodsDetail.nowTime + 1000
                // The remaining milliseconds split into days, hours, minutes and seconds.
                val left = goodsDetail.promotions.endTime - goodsDetail.nowTime
                // For left = 90061000 ms the parts are 90061000/86400000 = 1 day, 25 % 24 = 1
                // hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second. These are shown as "01",
                // "01", "01", "01".
                val list = longArrayOf(left / 86400000, left / 3600000 % 24, left / 60000 % 60, left / 1000 % 60)
                        .map { String.format(Locale.getDefault(), "%02d", it) }
                rootView.findViewById<TextView>(ViewIds.tv_day).text = list[0]
                rootView.findViewById<TextView>(ViewIds.tv_hour).text = list[1]
                rootView.findViewById<TextView>(ViewIds.tv_min).text = list[2]
                rootView.findViewById<TextView>(ViewIds.tv_second).text = list[3]
            }
            // The first run has no delay and later runs come every 1000 ms. run() executes on the
            // Timer's own thread, so it only posts updateTask to handler, which changes the
            // TextViews on the handler's thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    handler.post(updateTask)
                }

            }, 0, 1000)
        } else {
            rootView.findViewById<LinearLayout>(ViewIds.layout_activity).visibility = View.GONE
        }
    }
    override fun onCartUpdated() {
    }

    /**
     * The presenter's add-to-cart result is passed straight to the host activity.
     */
    override fun onCartAdded(cart: Cart) {
        (activity as GoodsDetailActivity).onCartAdded(cart)
    }

    override fun onDetailLoaded(goodsInfoDetail: GoodsDetail) {
    }

    override fun onResult(message: String) {

    }

    /**
     * The presenter's answer to the loadGoodsDetails call in onResume. Each item becomes a row of
     * a horizontal list filled by fillRecommendView.
     */
    override fun onDetailsLoaded(goods: List<GoodsDetail>) {

        rootView.findViewById<RecyclerView>(ViewIds.rv_recommend).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rootView.findViewById<RecyclerView>(ViewIds.rv_recommend).isNestedScrollingEnabled = false
        rootView.findViewById<RecyclerView>(ViewIds.rv_recommend).adapter = ItemAdapter<GoodsDetail>(R.layout.item_goods_recommend_for_detail, goods, { view, t ->
            fillRecommendView(view, t)
        }, null)
    }

    override fun onFavorited() {
    }

    override fun onCartCleared() {
    }

    /**
     * Called from outside to scroll the page container back to its first page.
     */
    fun showTopPage() {
        val container = rootView.findViewById<View>(ViewIds.pageContainer) as PageContainer
        container.scrollToTop()

    }

    override fun onFavoriteRemoved() {
    }

    /**
     * Called from outside to scroll the page container to its bottom page.
     */
    fun showDetailPage() {
        val container = rootView.findViewById<View>(ViewIds.pageContainer) as PageContainer
        container.scrollToBottom()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_goods_detail, container, false)
        // Enables status bar tinting with color 0, which is fully transparent.
        val tintManager = StatusBarHelper(activity)
        tintManager.setStatusBarTintEnabled(true)
        tintManager.setStatusBarTintColor(0)
        return rootView

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the Timer so no more ticks are posted to update views of the destroyed view.
        countdownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Rendering comes first because it sets goodsDetail from the arguments, and the goodsId
        // passed to the presenter is read from it.
        renderGoodsDetail()
        presenter.loadGoodsDetails(listOf(goodsDetail.goodsId)) // 推荐商品
    }

    /**
     * Builds one banner page. createView makes the ImageView, and UpdateUI loads the picture for a
     * position into it.
     */
    private inner class BannerImageHolder : Holder<String> {
        override fun createView(context: Context): View {
            imageView = ImageView(context)
            imageView?.setImageResource(R.mipmap.place_holder)
            // Each page starts with the placeholder on a white background until its image is
            // loaded.
            imageView?.setBackgroundColor(activity.resources.getColor(R.color.white))
            imageView?.scaleType = ImageView.ScaleType.CENTER_INSIDE
            return imageView as ImageView
        }

        override fun UpdateUI(context: Context, position: Int, data: String) {
            // Loads the full-size URL with "min_thumbs" removed. A tap opens the photo viewer on
            // all pictures, starting at this page's position.
            ImageLoadUtils.loadImageOrPlaceholder(data.replace("min_thumbs", ""), imageView, activity)
            imageView?.setOnClickListener {
                // The cast needs goodsDetail.pictures to be an ArrayList at runtime.
                val pictureList = goodsDetail.pictures as ArrayList<String>
                NavigationHelper.openPhotoViewer(activity, pictureList, position)
            }
        }

        /**
         * Set in createView and reused by UpdateUI, so each holder drives exactly one ImageView.
         */
        private var imageView: ImageView? = null


    }


    companion object {
    }
}
