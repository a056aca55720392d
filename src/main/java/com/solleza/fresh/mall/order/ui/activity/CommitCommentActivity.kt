/*
 * Collects a star rating, text, anonymous flag and up to three photos for each item of an order,
 * then posts them all as one JSON array. initData builds one Comment per order item, starting at 5
 * stars, and a list whose rows bindItemViews wires to the matching Comment, so edits land straight
 * in that Comment. A tap on an add-photo button records the slot and Comment in pictureSlot and
 * currentComment before the gallery opens; the uploaded URL comes back through onImageUploaded,
 * which fills that slot and rebinds the rows. submitComments sends the whole list and returns
 * RESULT_OK to the caller on success.
 */
package com.solleza.fresh.mall.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.AppCompatCheckedTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import cn.finalteam.galleryfinal.FunctionConfig
import cn.finalteam.galleryfinal.GalleryFinal
import cn.finalteam.galleryfinal.model.PhotoInfo

import com.alibaba.fastjson.JSON
import com.solleza.common.utils.ToastUtil
import com.solleza.common.widget.RatingBar
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R.id.et_content
import com.solleza.fresh.mall.R.id.fab_commit
import com.solleza.fresh.mall.R.id.iv_pic
import com.solleza.fresh.mall.R.id.iv_pic_1
import com.solleza.fresh.mall.R.id.iv_pic_2
import com.solleza.fresh.mall.R.id.iv_pic_3
import com.solleza.fresh.mall.R.id.rating_bar
import com.solleza.fresh.mall.R.id.recyclerView
import com.solleza.fresh.mall.R.id.tv_add_pic_1
import com.solleza.fresh.mall.R.id.tv_add_pic_2
import com.solleza.fresh.mall.R.id.tv_add_pic_3
import com.solleza.fresh.mall.R.id.tv_anonymous
import com.solleza.fresh.mall.baen.Comment
import com.solleza.fresh.mall.baen.GoodsOrder
import com.solleza.fresh.mall.baen.OrderItem
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.helper.PhotoCacheUtil as PhotoUtil
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import com.solleza.fresh.mall.order.view.ImageUrlPresenter
import com.solleza.fresh.mall.order.view.ImageUrlPresenter.ImageUrlView

class CommitCommentActivity : BaseActivity(), ImageUrlView {

    companion object {}

    override fun getLayoutId(): Int {
        return R.layout.activity_commit_comment
    }

    override fun getTitleText(): String {
        return getResString(R.string.goods_comment)
    }

    private var order = GoodsOrder()//要评价的订单

    //商品评论
    private var comments = ArrayList<Comment>()

    //正在选择的一张图片，取值1 2 3
    private var pictureSlot: Int = 0
    //当前评论
    private var currentComment = Comment()
    //上传图片的urlPresenter
    private var presenter = ImageUrlPresenter(this)

    /**
     * If the extra is missing, order stays the default GoodsOrder; an orderId of 0 closes the
     * screen before any Comment or list is built.
     */
    override fun initData() {
        val orderExtra = intent.getSerializableExtra("KEY_GOODS")
        if (orderExtra != null) {
            order = orderExtra as GoodsOrder
        }
        if (order.orderId == 0) {
            finish()
            return
        }
        // Rows find their Comment later by goodsId, so two items with the same goodsId would share
        // the first matching Comment.
        for (item in order.itemList) {
            val comment = Comment()
            comment.goodsId = item.goodsId
            comment.rateStar = 5.0
            comment.orderNo = item.orderNo
            comment.goodsName = item.goodsName
            comments.add(comment)
        }

        findViewById<RecyclerView>(recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // bindItemViews is passed as the row binder, so the wiring below runs again whenever a row
        // is bound, including after notifyDataSetChanged in onImageUploaded.
        findViewById<RecyclerView>(recyclerView).adapter = ItemAdapter(
                R.layout.item_comment_commit, order.itemList,
                { view: View, item: OrderItem ->
                    bindItemViews(view, item)
                }, null)

        findViewById<FloatingActionButton>(fab_commit).setOnClickListener { submitComments() }
    }

    /** 绑定item中的view */
    private fun bindItemViews(view: View, item: OrderItem) {
        ImageLoadUtils.loadImageOrPlaceholder(item.goodsPic, view.findViewById<ImageView>(iv_pic), this)
        // The stars show the stored rating, which is 5.0 from initData until RatingChangeListener
        // writes a new one.
        view.findViewById<RatingBar>(rating_bar).setStar(findCommentByGoodsId(item.goodsId).rateStar)
        val comment = findCommentByGoodsId(item.goodsId)
        //评论存在，才用来处理业务逻辑
        if (comment.goodsId != 0) {
            view.findViewById<RatingBar>(rating_bar).setOnRatingChangeListener(RatingChangeListener(comment))
            view.findViewById<AppCompatCheckedTextView>(tv_anonymous).setOnClickListener(AnonymousToggleListener(view, comment))
            // A rebound row drops the watcher of the item it showed before and shows this item's
            // text.
            view.findViewById<EditText>(et_content).removeTextChangedListener(view.findViewById<EditText>(et_content).tag as TextWatcher?)
            view.findViewById<EditText>(et_content).setText(comment.rateContent)
            // The watcher is kept in the EditText tag so the next bind of this row can find and
            // remove it; without that, a reused row would keep writing into the Comment it showed
            // before.
            view.findViewById<EditText>(et_content).tag = object : TextWatcher{
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(content: CharSequence, start: Int, before: Int, count: Int) {
                    // Text past 256 characters is not stored: at 257 a toast shows and rateContent
                    // keeps the last text that had 256 or fewer characters.
                    if (content.toString().length > 256) {
                        ToastUtil.showToast(this@CommitCommentActivity, "评论过长")
                        return
                    }
                    comment.rateContent = content.toString()
                }
            }
            view.findViewById<EditText>(et_content).addTextChangedListener(view.findViewById<EditText>(et_content).tag as TextWatcher)
            //替换上面设置的匿名点击监听
            view.findViewById<AppCompatCheckedTextView>(tv_anonymous).setOnClickListener { v ->
                val anonymousView = view.findViewById<AppCompatCheckedTextView>(tv_anonymous)
                // The flag follows the new checked state, so unchecked to checked sets anonymous
                // to 1 and back sets 0; the icon goes on the left side.
                anonymousView.isChecked = !anonymousView.isChecked
                comment.anonymous = if (!view.findViewById<AppCompatCheckedTextView>(tv_anonymous).isChecked) 0 else 1
                val anonymousIcon = resources.getDrawable(if (view.findViewById<AppCompatCheckedTextView>(tv_anonymous).isChecked) R.mipmap.ic_selected else R.mipmap.ic_unselected)
                anonymousIcon.setBounds(0, 0, anonymousIcon.minimumWidth, anonymousIcon.minimumHeight)
                view.findViewById<AppCompatCheckedTextView>(tv_anonymous).setCompoundDrawables(anonymousIcon, null, null, null)
            }
            // A rebound row shows this item's anonymous state, with the same icon a tap sets.
            view.findViewById<AppCompatCheckedTextView>(tv_anonymous).isChecked = comment.anonymous == 1
            val anonymousIcon = resources.getDrawable(if (comment.anonymous == 1) R.mipmap.ic_selected else R.mipmap.ic_unselected)
            anonymousIcon.setBounds(0, 0, anonymousIcon.minimumWidth, anonymousIcon.minimumHeight)
            view.findViewById<AppCompatCheckedTextView>(tv_anonymous).setCompoundDrawables(anonymousIcon, null, null, null)

            // Shows one image per stored picture and only the next add button, so photos fill
            // slots 1, 2, 3 in order; with one picture, iv_pic_1 and tv_add_pic_2 show. A size
            // above 3 matches no branch and leaves the visibilities as they were.
            when (comment.pics.size) {
                0 -> {
                    view.findViewById<ImageView>(iv_pic_1).visibility = View.GONE
                    view.findViewById<ImageView>(iv_pic_2).visibility = View.GONE
                    view.findViewById<ImageView>(iv_pic_3).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_1).visibility = View.VISIBLE
                    view.findViewById<TextView>(tv_add_pic_2).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_3).visibility = View.GONE
                }
                1 -> {
                    view.findViewById<ImageView>(iv_pic_1).visibility = View.VISIBLE
                    view.findViewById<ImageView>(iv_pic_2).visibility = View.GONE
                    view.findViewById<ImageView>(iv_pic_3).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_1).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_2).visibility = View.VISIBLE
                    view.findViewById<TextView>(tv_add_pic_3).visibility = View.GONE
                }
                2 -> {
                    view.findViewById<ImageView>(iv_pic_1).visibility = View.VISIBLE
                    view.findViewById<ImageView>(iv_pic_2).visibility = View.VISIBLE
                    view.findViewById<ImageView>(iv_pic_3).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_1).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_2).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_3).visibility = View.VISIBLE
                }
                3 -> {
                    view.findViewById<ImageView>(iv_pic_1).visibility = View.VISIBLE
                    view.findViewById<ImageView>(iv_pic_2).visibility = View.VISIBLE
                    view.findViewById<ImageView>(iv_pic_3).visibility = View.VISIBLE
                    view.findViewById<TextView>(tv_add_pic_1).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_2).visibility = View.GONE
                    view.findViewById<TextView>(tv_add_pic_3).visibility = View.GONE
                }
            }

            // Each add button records its slot and this row's Comment before opening the gallery;
            // onImageUploaded reads both, so a second tap before the first upload returns sends
            // that first URL to the later slot.
            view.findViewById<TextView>(tv_add_pic_1).setOnClickListener { v ->
                pictureSlot = 1
                currentComment = comment
                pickPhoto()
            }

            view.findViewById<TextView>(tv_add_pic_2).setOnClickListener{ v ->

                pictureSlot = 2
                currentComment = comment
                pickPhoto()
            }
            view.findViewById<TextView>(tv_add_pic_3).setOnClickListener { v ->

                pictureSlot = 3
                currentComment = comment
                pickPhoto()
            }
            ImageLoadUtils.loadImageOrPlaceholder(comment.ratePic1, view.findViewById<ImageView>(iv_pic_1), this)
            ImageLoadUtils.loadImageOrPlaceholder(comment.ratePic2, view.findViewById<ImageView>(iv_pic_2), this)
            ImageLoadUtils.loadImageOrPlaceholder(comment.ratePic3, view.findViewById<ImageView>(iv_pic_3), this)
        }
    }

    /**
     * Returns the first Comment with the given goodsId, or a new Comment that is not in the list;
     * bindItemViews skips all wiring when the result's goodsId is 0.
     */
    private fun findCommentByGoodsId(goodsId: Int): Comment {
        for (c in comments) {
            if (c.goodsId == goodsId) {
                return c
            }
        }
        return Comment()
    }

    /**
     * The chosen image is compressed with PhotoUtil.compressImage at argument 2 and passed to the
     * presenter. The result comes back through onImageUploaded or onResult.
     */
    private fun pickPhoto() {
        // 打开相册选择一张图片，压缩后上传
            GalleryFinal.openGallerySingle(1, FunctionConfig.Builder()
            .setMutiSelectMaxSize( 1)
            .setEnableCrop(true)
            .setEnableEdit(true)
            .setEnableCamera(false)
            .setCropSquare(true)
            .build(),
            object : GalleryFinal.OnHanlderResultCallback {
                // Only the first photo is used; a null or empty list, like a failure, uploads
                // nothing and leaves pictureSlot and currentComment as the tap set them.
                override fun onHanlderSuccess(reqeustCode: Int, resultList: List<PhotoInfo>?) {
                    if (resultList != null && !resultList.isEmpty()) {
                        val photoInfo = resultList[0]
                        presenter.uploadImage(PhotoUtil.compressImage(photoInfo.photoPath, 2))
                    }
                }

                override fun onHanlderFailure(requestCode: Int, errorMsg: String) {
                }
            })

    }

    /**
     * Posts every Comment, including untouched ones, which go with 5 stars and the other fields
     * set in initData. On success the caller gets RESULT_OK with KEY_RESULT_COMMIT_COMMENT; on
     * failure a toast shows the returned message and the screen stays open.
     */
    private fun submitComments() {
        val str = JSON.toJSONString(comments)
        println(str)

        VolleyClient.getInstance().postJson(ApiConstants.commitCommentUrl(),
                JSON.toJSONString(comments),  object : ResponseListenerAdapter() {
            override fun onFailure(errcode: Int, msg: String) {
                super.onFailure(errcode, msg)
                ToastUtil.showToast(this@CommitCommentActivity, msg)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                ToastUtil.showToast(this@CommitCommentActivity, "提交成功")
                val intent = Intent()
                intent.putExtra("KEY_RESULT_COMMIT_COMMENT", "SUCCESS")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        )
    }

    /**
     * Shows the message the presenter reports as a toast; pictureSlot, currentComment and the
     * comments stay unchanged.
     */
    override fun onResult(message: String) {
        ToastUtil.showToast(this, message)
    }

    /**
     * Fills the ratePic field for the slot recorded on tap, so a tap on slot 2 puts the URL in
     * ratePic2, and appends the URL to pics, whose size picks the visible views in bindItemViews.
     * With pictureSlot still 0, before any tap, only pics grows. notifyDataSetChanged rebinds the
     * rows so the new photo and the next add button show.
     */
    override fun onImageUploaded(url: String) {
        when (pictureSlot) {
            1 -> currentComment.ratePic1 = url
            2 -> currentComment.ratePic2 = url
            3 -> currentComment.ratePic3 = url
        }
        currentComment.pics.add(url)
        findViewById<RecyclerView>(recyclerView).adapter.notifyDataSetChanged()
    }
}
