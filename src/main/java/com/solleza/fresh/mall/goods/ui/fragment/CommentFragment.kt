/*
 * Shows a goods item's comments in a RecyclerView, with an all / with-pictures switch and a
 * read-only average star rating in the header. onResume builds the adapter, the scroll and click
 * listeners and the header from the GoodsDetail in the arguments, then starts the first load if
 * nothing is loaded yet. Pages are requested from CommentPresenter, and results come back through
 * the CommentView callbacks. showComments appends to comments, rebuilds picComments and pushes
 * whichever list the adapter's mode shows. The loading flag allows one request at a time. View
 * lookups go through a cache that is emptied in onDestroyView.
 */
package com.solleza.fresh.mall.goods.ui.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.RatingBar
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id as ViewIds
import com.solleza.fresh.mall.baen.Comment
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.goods.adapter.CommentAdapter
import com.solleza.fresh.mall.goods.presenter.CommentPresenter

/**
 * @desc 商品评论
 *
 */
class CommentFragment : BaseFragment(), CommentAdapter.OnCommentClickListener, CommentPresenter.CommentView {
    /**
     * Every comment loaded so far, in arrival order. Its size is passed with the next page
     * request, and each adapter is built over this same list.
     */
    private val comments = ArrayList<Comment>()
    /**
     * Comments whose ratePic1 is non-empty. showComments rebuilds it each time, and
     * showPhotoComments appends to it.
     */
    private val picComments = ArrayList<Comment>()

    private lateinit var adapter: CommentAdapter
    /**
     * Receives this fragment as its CommentView, so its results arrive in showComments,
     * showPhotoComments and onResult.
     */
    private var presenter = CommentPresenter(this)

    /**
     * An empty placeholder until onResume reads the real one from the arguments.
     */
    private var goodsDetail = GoodsDetail()
    /**
     * True while a page is on its way, and after an empty page, when every comment is loaded.
     */
    private var loading = false


    override fun getTitle(): String = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_comment
    }

    override fun initData() {}


    /**
     * 加载更多数据
     */
    fun loadMoreComments() {
        // Returns at once while a request is out, so a burst of bottom scroll events sends one
        // request. With 20 comments loaded, it passes the goods id and 20.
        if (loading) return
        loading = true
        presenter.loadComments(goodsDetail.goodsId, comments.size)
    }


    override fun onItemClick(position: Int) {
        // listMode 0 requests plain comments and any other mode requests photo comments, each with
        // the clicked position as the second argument.
        if (adapter.listMode == 0) {
            presenter.loadComments(goodsDetail.goodsId, position)
        } else {
            presenter.loadPhotoComments(goodsDetail.goodsId, position)
        }
    }

    override fun onReplyClick(position: Int) {

    }

    override fun onResult(message: String) {
        // Clearing the flag lets the next bottom scroll send a new request after a message.
        loading = false
        ToastUtil.showToast(context, message)
    }

    override fun showComments(comments: List<Comment>) {
        loading = comments.isEmpty()
        // The list is made visible only once a page with data arrives, and an empty page leaves
        // the visibility unchanged.
        if (comments.isNotEmpty()) {
            (findCachedView(ViewIds.rv_comment) as RecyclerView).visibility = View.VISIBLE
        }
        this.comments.addAll(comments)

        // This is rebuilt from all loaded comments, not just the new page, so after this call it
        // matches comments exactly.
        picComments.clear()
        this.comments.forEach {
            if (it.ratePic1.isNotEmpty()) {
                picComments.add(it)
            }
        }

        // Mode 1 keeps the picture filter on screen, and any other mode shows the full list.
        if (adapter.listMode == 1) {
            adapter.setFilteredComments(picComments)
        } else {
            adapter.setComments(this.comments)
        }

    }

    override fun showPhotoComments(comments: List<Comment>) {
        // Only the filtered list grows here. The next showComments rebuilds picComments from
        // comments, so entries that exist only here are dropped at that point.
        picComments.addAll(comments)
        adapter.setFilteredComments(picComments)
    }

    override fun onResume() {
        super.onResume()
        // A new adapter is made on each resume over the same comments list, so loaded data
        // survives pause and resume. Scroll listeners are cleared before one is added, so resumes
        // do not stack them.
        adapter = CommentAdapter(activity, comments)
        (findCachedView(ViewIds.rv_comment) as RecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        (findCachedView(ViewIds.rv_comment) as RecyclerView).adapter = adapter
        (findCachedView(ViewIds.rv_comment) as RecyclerView).clearOnScrollListeners()
        (findCachedView(ViewIds.rv_comment) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // This fires on each scroll event while the list cannot move further down, not
                // once per reach of the bottom; loadMoreComments sends one request at a time.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMoreComments()
                }

            }
        }
        )
        //全部
        (findCachedView(ViewIds.iv_all) as ImageView).setOnClickListener {
            // The all and with-pictures choices each have an icon and a label sharing one handler.
            // Each handler swaps the selected icon and the primary text color within the pair.
            adapter.setComments(comments)
            (findCachedView(ViewIds.iv_all) as ImageView).setImageResource(R.mipmap.ic_selected)
            (findCachedView(ViewIds.iv_pic) as ImageView).setImageResource(R.mipmap.ic_unselected)
            (findCachedView(ViewIds.tv_all) as TextView).setTextColor(resources.getColor(R.color.colorPrimary))
            (findCachedView(ViewIds.tv_pic) as TextView).setTextColor(resources.getColor(R.color.text_normal))
        }

        (findCachedView(ViewIds.tv_all) as TextView).setOnClickListener {
            adapter.setComments(comments)
            (findCachedView(ViewIds.iv_all) as ImageView).setImageResource(R.mipmap.ic_selected)
            (findCachedView(ViewIds.iv_pic) as ImageView).setImageResource(R.mipmap.ic_unselected)
            (findCachedView(ViewIds.tv_all) as TextView).setTextColor(resources.getColor(R.color.colorPrimary))
            (findCachedView(ViewIds.tv_pic) as TextView).setTextColor(resources.getColor(R.color.text_normal))
        }


        (findCachedView(ViewIds.tv_pic) as TextView).setOnClickListener {
            adapter.setFilteredComments(picComments)
            (findCachedView(ViewIds.iv_pic) as ImageView).setImageResource(R.mipmap.ic_selected)
            (findCachedView(ViewIds.iv_all) as ImageView).setImageResource(R.mipmap.ic_unselected)
            (findCachedView(ViewIds.tv_pic) as TextView).setTextColor(resources.getColor(R.color.colorPrimary))
            (findCachedView(ViewIds.tv_all) as TextView).setTextColor(resources.getColor(R.color.text_normal))
        }

        (findCachedView(ViewIds.iv_pic) as ImageView).setOnClickListener {
            adapter.setFilteredComments(picComments)
            (findCachedView(ViewIds.iv_pic) as ImageView).setImageResource(R.mipmap.ic_selected)
            (findCachedView(ViewIds.iv_all) as ImageView).setImageResource(R.mipmap.ic_unselected)
            (findCachedView(ViewIds.tv_pic) as TextView).setTextColor(resources.getColor(R.color.colorPrimary))
            (findCachedView(ViewIds.tv_all) as TextView).setTextColor(resources.getColor(R.color.text_normal))
        }

        // This must run before the loadMoreComments call below, which reads goodsDetail.goodsId. A
        // missing "goods" entry makes the cast throw.
        goodsDetail = arguments.getSerializable("goods") as GoodsDetail
        (findCachedView(ViewIds.tv_all) as TextView).text = "全部(" + goodsDetail.commentCount + ")"
        (findCachedView(ViewIds.tv_pic) as TextView).text = "有图(" + goodsDetail.picCommentCount + ")"
        (findCachedView(ViewIds.rating_bar) as RatingBar).setHalfStarEnabled(true)
        (findCachedView(ViewIds.rating_bar) as RatingBar).setStar(goodsDetail.averageStar.toFloat())
        (findCachedView(ViewIds.rating_bar) as RatingBar).setmClickable(false)
        // Only a resume with nothing loaded starts a fetch, and later resumes reuse the list.
        if (comments.isEmpty()) {
            loadMoreComments()
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Each id is looked up once and cached. A null result is stored but looked up again on the
     * next call, and with no root view it returns null without caching.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap<Int, View?>()
        var v: View? = viewCache!![id]
        if (v == null) {
            val root = view ?: return null
            v = root.findViewById(id)
            viewCache!![id] = v
        }
        return v
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view, so they are dropped, and later lookups search
        // the new root.
        this.clearViewCache()
    }

}
