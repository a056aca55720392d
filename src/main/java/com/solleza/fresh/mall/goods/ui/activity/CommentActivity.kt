/*
 * Shows a product's comments in a list that switches between all comments and those with pictures,
 * using a GoodsDetail serialized into the intent. initData fills the header, builds the adapter
 * and requests the first page. Scrolling to the bottom calls loadMore, which asks CommentPresenter
 * for comments starting at an offset of comments.size. Pages come back through showComments, which
 * appends them and rebuilds picComments, and the loading flag decides whether further pages are
 * requested.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Comment
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.common.helper.AnalyticsHelper
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.goods.adapter.CommentAdapter
import com.solleza.fresh.mall.goods.presenter.CommentPresenter
import kotlinx.android.synthetic.main.activity_comment.*

class CommentActivity : BaseActivity(), View.OnClickListener,
        CommentAdapter.OnCommentClickListener, CommentPresenter.CommentView {
    override fun onItemClick(position: Int) {
    }

    override fun onResult(message: String) {
        // Clearing loading on failure lets the next scroll to the bottom retry from the same
        // offset.
        loading = false
    }

    override fun showComments(commentList: List<Comment>) {
        // An empty page leaves loading true, so loadMore stops asking for more. A non-empty page
        // clears the flag for the next scroll.
        loading = commentList.isEmpty()
        if (!commentList.isEmpty()) {
            rv_comment.visibility = View.VISIBLE
        }
        comments.addAll(commentList)
        // picComments is rebuilt from every held comment whose ratePic1 is non-empty. For example,
        // after two pages of 10 with 3 and 2 pictured comments, it holds 5.
        picComments.clear()
        comments.forEach { c ->
            if (c.ratePic1.isNotEmpty()) {
                picComments.add(c)
            }
        }
        // mode 1: only comments with pictures are listed
        if (adapter.listMode == 1) {
            adapter.setFilteredComments(picComments)
        } else {
            adapter.setComments(comments)
        }
    }

    override fun onReplyClick(position: Int) {
    }

    override fun showPhotoComments(commentList: List<Comment>) {
        // Appends to picComments without clearing it, then hands the whole list to the adapter's
        // filtered view.
        picComments.addAll(commentList)
        adapter.setFilteredComments(picComments)
    }

    private lateinit var adapter: CommentAdapter

    private val comments: ArrayList<Comment> = ArrayList()
    private val picComments: ArrayList<Comment> = ArrayList()

    private val presenter = CommentPresenter(this)
    private var goodsDetail: GoodsDetail = GoodsDetail()
    private var page = 1
    /**
     * True while a page is on its way, and after an empty page, when every comment is loaded.
     */
    private var loading = false

    override fun initData() {
        // initData needs a GoodsDetail serialized under "GOODS". Without it, this line throws.
        goodsDetail = intent.extras.getSerializable("GOODS") as GoodsDetail
        rating_bar.star = goodsDetail.averageStar.toFloat()
        tv_rate_star.text = "${goodsDetail.averageStar}"

        adapter = CommentAdapter(this, comments)
        adapter.setCommentCounts(goodsDetail.commentCount, goodsDetail.picCommentCount)
        adapter.setClickListener(this)

        // Offset 0 asks for the first page. Later pages use comments.size as their offset.
        presenter.loadComments(goodsDetail.goodsId, 0)

        tv_all.text = "全部(${goodsDetail.commentCount})"
        tv_pic.text = "有图(${goodsDetail.picCommentCount})"
        tv_all.setOnClickListener({
            tv_all.isChecked = true
            tv_pic.isChecked = false
            adapter.setComments(comments)
        })
        tv_pic.setOnClickListener({
            tv_all.isChecked = false
            tv_pic.isChecked = true
            adapter.setFilteredComments(picComments)
        })

        rv_comment.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv_comment.adapter = adapter
        rv_comment.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list can scroll no further down, so
                // every scroll event at the bottom calls loadMore, and the loading flag drops the
                // repeats.
                if (!recyclerView.canScrollVertically(1)) {
                    loadMore()
                }
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.activity_comment

    override fun getTitleText(): String = "商品评价"

    override fun onClick(v: View) {
        v.toString()
    }

    fun loadMore() {
        if (loading) return
        loading = true
        // The offset is the number of comments already held. With 20 loaded, the next request
        // starts at 20.
        presenter.loadComments(goodsDetail.goodsId, comments.size)
    }

    override fun onDestroy() {
        // Logs the comment-browsing event with the goods id and durationSeconds before the base
        // class tears down.
        AnalyticsHelper.getInstance().trackEventWithParamAndDuration(this, "EVENT_GOODS_DETAIL_BROWSE_COMMENT",
                goodsDetail.goodsId.toString(), durationSeconds)
        super.onDestroy()
    }

    companion object
}
