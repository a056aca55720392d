/*
 * Shows red-packet goods in a vertical list and opens the confirm screen for the item tapped.
 * initData sets up the RecyclerView and starts loadHongbaoGoods. HBGoodsListCallback receives the
 * result, toggles the tv_empty label and installs an ItemAdapter whose row binder is bindGoods.
 * bindGoods fills each row and wires its tv_add_cart button to start SeafoodHBConfirmActivity with
 * that item as an extra. A failed load only shows a toast.
 */
package com.solleza.fresh.mall.seafood.ui.fragment

import android.content.Intent
import android.graphics.Paint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.HBGoods
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseFragment
import com.solleza.fresh.mall.seafood.HongbaoOrderApi
import com.solleza.fresh.mall.seafood.ui.activity.SeafoodHBConfirmActivity
import java.io.Serializable
import kotlinx.android.synthetic.main.fragment_hongbao_shop.*

class HBGoodsFragment : BaseFragment() {

    override fun getTitle(): String {
        return ""
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hongbao_shop
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initData() {
        // rootView must already be inflated here: the cast is to a non-null RecyclerView, so a
        // null rootView or a missing view makes it throw.
        val recyclerView = rootView?.findViewById<View>(R.id.recyclerView) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.requestFocus()

        // The callback keeps both the fragment and this RecyclerView, so the loaded goods are
        // rendered into this particular view.
        HongbaoOrderApi().loadHongbaoGoods(
                HBGoodsListCallback(this, recyclerView)
        )

    }

    private fun bindGoods(view: View, goods: HBGoods) {

        // The goods travel whole as a Serializable extra, so HBGoods must implement Serializable
        // or this cast throws ClassCastException.
        view.findViewById<TextView>(R.id.tv_add_cart).setOnClickListener {
            val intent = Intent(context, SeafoodHBConfirmActivity::class.java)
            intent.putExtra("KEY_HONGBAO_GOODS", goods as Serializable)
            startActivity(intent)
        }

        ImageLoadUtils.loadImageOrPlaceholder(goods.picture, view.findViewById<ImageView>(R.id.iv_pic), activity)
        view.findViewById<TextView>(R.id.tv_name).text = goods.redPacketName
        view.findViewById<TextView>(R.id.tv_sub_title).text = goods.subName
        // Number and unit are joined with no separator; for example, quantity 2 and attrSpec "kg"
        // show as "2kg".
        view.findViewById<TextView>(R.id.tv_specification).text = goods.quantity.toString() + goods.attrSpec
        view.findViewById<TextView>(R.id.tv_current_price).text = ToastUtil.formatPrice(goods.currentPrice)
        view.findViewById<TextView>(R.id.tv_original_price).text = ToastUtil.formatPrice(goods.originalPrice)
        view.findViewById<TextView>(R.id.tv_original_price).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG

    }

    class HBGoodsListCallback(
            private val fragment: HBGoodsFragment,
            private val recyclerView: RecyclerView
    ) : ModelCallback<List<HBGoods>> {
        /**
         * Runs on every successful load, including an empty one, which still gets an adapter with
         * no rows.
         */
        override fun onSuccess(t: List<HBGoods>) {

            if (t.isEmpty()) {
                // The synthetic tv_empty lookup is null once the fragment's view is gone; the label
                // is then left alone, and a new view loads the list again.
                fragment.tv_empty?.visibility = View.VISIBLE
            } else {
                fragment.tv_empty?.visibility = View.GONE
            }

            // A new adapter replaces any earlier one, and its lambda hands each row's view and
            // item to bindGoods.
            recyclerView.adapter = ItemAdapter(R.layout.item_hongbao_shop, t, { view, data ->
                fragment.bindGoods(view, data)
            }, null)

        }

        /**
         * Any rows already shown stay in place; only the message appears.
         */
        override fun onFailure(message: String) {
            ToastUtil.showToast(fragment.context, message)
        }
    }

}
